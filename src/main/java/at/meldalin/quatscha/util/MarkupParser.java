/*
 * Turns a raw chat string into a ChatMessage. An optional leading "/tag " prefix picks the message
 * type, and the rest is split into MessagePart segments at bracket tags. parseInto walks the text
 * recursively with a stack of open TextStyle spans that each new segment receives, and any
 * unknown, malformed or unmatched tag stays as text. mergeSegments then drops empty segments and
 * joins neighbours that carry equal spans.
 */
package at.meldalin.quatscha.util;

import at.meldalin.quatscha.entities.text.ChatMessage;
import at.meldalin.quatscha.entities.text.ChatMessageType;
import at.meldalin.quatscha.entities.text.MessagePart;
import at.meldalin.quatscha.entities.text.TextStyle;
import at.meldalin.quatscha.entities.text.UserStyle;

import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkupParser {

    /**
     * Group 2 is the type tag after the slash and group 3 is the rest, so "/x hi" gives "x" and
     * "hi". Without DOTALL the dot stops at line terminators, so any text containing a newline
     * fails matches() and is parsed whole as TEXT.
     */
    private static final Pattern typePattern = Pattern.compile("(/(.+?)\\s)?(.*)");
    /**
     * Matches the shortest prefix, possibly empty, that is followed by '['. When no '[' remains,
     * lookingAt fails and the rest becomes one final segment.
     */
    private static final Pattern plainTextPattern = Pattern.compile(".*?(?=\\[)", Pattern.DOTALL);
    /**
     * "[color=red]" gives "color" in group 1 and "red" in group 3, and without "=" group 3 is
     * null.
     */
    private static final Pattern openTagPattern = Pattern.compile("\\[([^/].+?)(=(.+?))?\\]");
    private static final Pattern closeTagPattern = Pattern.compile("\\[/(.+?)\\]");

    public static ChatMessage parse(String data) {

        ChatMessage out = parseTypedMessage(data);

        mergeSegments(out.getParts());

        return out;
    }

    /**
     * Handles one bracket construct per call and recurses on what follows. currentSpans is shared
     * and mutated across calls, so open tags carry into later text. The leading plain segment may
     * be empty; mergeSegments removes it.
     */
    private static void parseInto(String data, List<MessagePart> out, Stack<TextStyle<?>> currentSpans, ChatMessage msg) {

        if (data.length() == 0) return;

        Matcher matcher = plainTextPattern.matcher(data);

        if (matcher.lookingAt()) {

            // found plain text, create new segment
            out.add(new MessagePart(matcher.group(), currentSpans));
            // continue matching right after the plain text
            matcher.region(matcher.end(), data.length());

            // check if text after plain text matches an open tag
            if ((matcher.usePattern(openTagPattern)).lookingAt()) {

                // A tag counts only if TextStyle knows its name and the value fits. A value must
                // be present exactly when hasValue is true and must pass parse, which may use msg.
                TextStyle<?> style = TextStyle.fromTag(matcher.group(1));
                if (style == null) {
                    // unknown tag, keep it as text
                    out.add(new MessagePart(matcher.group(), currentSpans));
                    parseInto(data.substring(matcher.end()), out, currentSpans, msg);
                    return;
                }
                if (matcher.group(3) != null) {
                    if (!style.hasValue() || !style.parse(matcher.group(3), msg)) {
                        // unexpected or invalid value, keep tag as text
                        out.add(new MessagePart(matcher.group(), currentSpans));
                        parseInto(data.substring(matcher.end()), out, currentSpans, msg);
                        return;
                    }
                } else if (style.hasValue()) {
                    // missing value, keep tag as text
                    out.add(new MessagePart(matcher.group(), currentSpans));
                    parseInto(data.substring(matcher.end()), out, currentSpans, msg);
                    return;
                }
                currentSpans.push(style);
                // Continue parsing with remaining data
                parseInto(data.substring(matcher.end()), out, currentSpans, msg);
                return;
            } else if ((matcher.usePattern(closeTagPattern)).lookingAt()) {
                // check if text after plain text matches a close tag
                if (currentSpans.size() > 0
                        && matcher.group(1).equalsIgnoreCase(currentSpans.peek().getName())) {
                    // Only the innermost open span can close, ignoring case, so in
                    // "[bold][italic]x[/bold]" the "[/bold]" stays text while italic is on top.
                    currentSpans.pop();
                    // Continue parsing with remaining data
                    parseInto(data.substring(matcher.end()), out, currentSpans, msg);
                } else {
                    // close tag does not match the open span, keep "[/" as text
                    out.add(new MessagePart("[/", currentSpans));
                    // regionStart is the index of '[', so +2 skips only "[/" and the tag name is
                    // then read as plain text.
                    parseInto(data.substring(matcher.regionStart() + 2),
                            out, currentSpans, msg);
                }
                return;
            } else {
                // no tag follows, keep "[" as text
                out.add(new MessagePart("[", currentSpans));
                // Skipping a single character makes sure each call consumes input, even for a lone
                // '['.
                parseInto(data.substring(matcher.regionStart() + 1),
                        out, currentSpans, msg);
                return;
            }
        }

        MessagePart messagePart = new MessagePart(data);
        messagePart.addSpans(currentSpans);
        out.add(messagePart);
    }

    /**
     * After a removal, --i keeps i on the element that moved into the freed slot, and prev tracks
     * the last kept segment. Example: "a" bold, "", "b" bold, "c" plain becomes "ab" bold, "c"
     * plain when bold is visible.
     */
    private static void mergeSegments(List<MessagePart> segments) {
        for (int i = 0, prev = 0; i < segments.size(); i++) {
            MessagePart curSeg = segments.get(i);
            // Remove empty segments
            if (curSeg.getText() == null || curSeg.getText().length() == 0) {
                --i;
                segments.remove(i + 1);
                continue;
            }
            if (0 < i && sameTags(segments.get(prev).getSpans(), curSeg.getSpans())) {
                segments.get(prev).setText(segments.get(prev).getText() + curSeg.getText());
                --i;
                segments.remove(i + 1);
                continue;
            }
            prev = i;
        }
        if (segments.size() > 0) {
            // append a space after a trailing user segment
            MessagePart segment = segments.get(segments.size() - 1);
            for (TextStyle<?> markup : segment.getSpans()) {
                if (markup instanceof UserStyle) {
                    segments.add(new MessagePart(" "));
                    break;
                }
            }
        }
    }

    /**
     * Any invisible span in a blocks the merge, even when both lists are identical.
     */
    private static boolean sameTags(List<TextStyle<?>> a, List<TextStyle<?>> b) {
        if (a.size() != b.size()) return false;
        for (TextStyle<?> spanable : a) {
            if (!spanable.getVisible() || !b.contains(spanable))
                return false;
        }
        return true;
    }

    private static ChatMessage parseTypedMessage(String data) {

        Matcher matcher;
        matcher = typePattern.matcher(data);

        ChatMessage resultMessage = new ChatMessage();
        resultMessage.setType(ChatMessageType.TEXT);

        // found type from prefix
        if (matcher.matches() && matcher.group(2) != null) {
            ChatMessageType type = findMessageType(matcher.group(2));
            if (type != null) {
                resultMessage.setType(type);
                data = matcher.group(3);
            }
        }

        parseInto(data, resultMessage.getParts(),
                new Stack<TextStyle<?>>(), resultMessage);

        return resultMessage;
    }

    /**
     * Compares exactly and case-sensitively. A null result leaves the prefix in the text and the
     * type at TEXT.
     */
    private static ChatMessageType findMessageType(String xml) {
        for (ChatMessageType pt : ChatMessageType.values()) {
            if (pt.getTag().equals(xml))
                return pt;
        }

        return null;
    }
}
