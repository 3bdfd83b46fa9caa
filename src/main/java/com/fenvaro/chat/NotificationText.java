/*
 * Builds notification title and body text from a push payload. UUIDs are shortened to # plus their
 * last ten hex digits, whitespace is collapsed and length is capped in code points. A ticket chat
 * message gets a title naming the ticket and a fixed body.
 */
package com.fenvaro.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NotificationText {
  private static final Pattern UUID = Pattern.compile(
      "#?([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})");
  private static final Pattern TICKET = Pattern.compile(
      "(?i)\\bticket\\s+#?([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})");

  /**
   * Removes hyphens and keeps the last ten characters. For example,
   * 123e4567-e89b-12d3-a456-426614174000 becomes 6614174000; shorter input is returned whole.
   */
  static String shortId(String id) {
    String compact = id.replace("-", "");
    return compact.substring(Math.max(0, compact.length() - 10));
  }

  /**
   * Text over the limit is cut to maximumCharacters minus one code points plus an ellipsis. For
   * example, a 70 code point title with limit 64 keeps 63 and ends in an ellipsis, 64 in all.
   * Counting code points keeps surrogate pairs whole. Null is treated as empty.
   */
  static String compact(String value, int maximumCharacters) {
    Matcher matcher = UUID.matcher(value == null ? "" : value);
    StringBuffer buffer = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(buffer,
          Matcher.quoteReplacement("#" + shortId(matcher.group(1))));
    }
    matcher.appendTail(buffer);
    String clean = buffer.toString().replaceAll("\\s+", " ").trim();
    if (clean.codePointCount(0, clean.length()) <= maximumCharacters) return clean;
    int end = clean.offsetByCodePoints(0, maximumCharacters - 1);
    return clean.substring(0, end) + "\u2026";
  }

  static String title(JSONObject data) {
    String title = data.optString("title", "TRIQ Chat");
    Matcher matcher = TICKET.matcher(data.optString("body", ""));
    // Only an exact match of that title, ignoring case, together with a body that has ticket
    // followed by a UUID, produces the short ticket title.
    if (title.equalsIgnoreCase("New ticket chat message") && matcher.find()) {
      return "Ticket #" + shortId(matcher.group(1));
    }
    return compact(title, 64);
  }

  static String body(JSONObject data) {
    if (data.optString("title").equalsIgnoreCase("New ticket chat message")) {
      return "New message. Tap to open chat.";
    }
    return compact(data.optString("body", ""), 140);
  }
}
