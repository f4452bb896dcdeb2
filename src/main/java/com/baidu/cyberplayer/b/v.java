/*
 * Reads a subtitle file into a list of q cues. The charset is first guessed from the file's first
 * 1024 bytes by b(File). The text is then read line by line, and each line the compiled pattern
 * finds a match in is treated as a timing line: b(String) parses it into a new q given start and
 * end times in milliseconds. The lines after it, up to a blank line or end of file, are joined
 * with newlines, stripped of {...} and <...> groups by a(StringBuilder), and stored on that q.
 */
package com.baidu.cyberplayer.b;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class v extends r {
    @Override
    public List<q> a(String resFile) {
        // Convenience entry for a path; the string is only wrapped in a File.
        return a(new File(resFile));
    }

    /**
     * Never returns null: an exception from the charset check or while reading gives back the cues
     * gathered so far, possibly none.
     */
    public List<q> a(File subtitleFile) {
        List<q> subtitles = new ArrayList<q>();
        String charset;
        try {
            charset = b(subtitleFile);
        } catch (Exception e) {
            e.printStackTrace();
            return subtitles;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(subtitleFile), charset), 192 * 1024);
            String timeLine;
            StringBuilder content;
            String line;
            Pattern pattern = Pattern.compile("");
            while ((timeLine = reader.readLine()) != null) {
                if (pattern.matcher(timeLine).find()) {
                    q subtitle = null;
                    try {
                        // Non-numeric time fields skip only this cue, but a line too short for the
                        // fixed offsets throws StringIndexOutOfBoundsException, which the outer
                        // catch turns into the end of parsing.
                        subtitle = b(timeLine);
                    } catch (NumberFormatException e) {
                        j.a("SrtParser", "paseTime error", e);
                        continue;
                    }
                    // The first text line is taken even if blank; at end of file readLine gives
                    // null, the StringBuilder constructor throws, and parsing ends with the cues
                    // so far.
                    content = new StringBuilder(reader.readLine());
                    line = reader.readLine();
                    // Further lines are appended until a blank line, which separates cues, or end
                    // of file.
                    while (!"".equals(line) && line != null) {
                        content.append("\n");
                        content.append(line);
                        line = reader.readLine();
                    }
                    subtitle.a(a(content).toString());
                    subtitles.add(subtitle);
                }
            }
        } catch (IOException e) {
            j.b("SrtParser", "parse subtitle", e);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // close failures are ignored
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subtitles;
    }

    /**
     * Removes each {...} group, then each <...> group, in place; a scan stops at the first opener
     * with no closer after it and leaves the rest untouched. For example {\an8}<i>Hi</i> becomes
     * <i>Hi</i>, then Hi</i>, then Hi.
     */
    private StringBuilder a(StringBuilder content) {
        while (true) {
            int start = content.indexOf("{");
            if (start == -1) {
                break;
            }
            int end = content.indexOf("}", start);
            if (end > start) {
                content.delete(start, end + 1);
            } else {
                break;
            }
        }
        while (true) {
            int start = content.indexOf("<");
            if (start == -1) {
                break;
            }
            int end = content.indexOf(">", start);
            if (end > start) {
                content.delete(start, end + 1);
            } else {
                break;
            }
        }
        return content;
    }

    // "00:00:01,208 --> 00:00:03,667"
    private q b(String content) {
        q subtitle = new q();
        int start = 0;
        // Advances start past leading non-digits; the bound on pos stops it at the string's end.
        for (int pos = 0; pos < content.length() && !Character.isDigit(content.charAt(start)); pos++) {
            start++;
        }
        int hour = Integer.valueOf(content.substring(start, start + 2));
        start += 3;
        int minute = Integer.valueOf(content.substring(start, start + 2));
        start += 3;
        int second = Integer.valueOf(content.substring(start, start + 2));
        start += 3;
        int millisecond = Integer.valueOf(content.substring(start, start + 3));
        // Moves past the three millisecond digits and the one character after them, into the text
        // between the two times.
        start += 4;
        int fromTime = hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000 + millisecond;
        subtitle.a(fromTime);
        for (int pos = start; pos < content.length() && !Character.isDigit(content.charAt(start)); pos++) {
            start++;
        }
        hour = Integer.valueOf(content.substring(start, start + 2));
        start += 3;
        minute = Integer.valueOf(content.substring(start, start + 2));
        start += 3;
        second = Integer.valueOf(content.substring(start, start + 2));
        start += 3;
        int end = start;
        // The end time's milliseconds take however many digits follow and are read as a plain
        // integer: 667 gives 667, and no digits give 0.
        for (int pos = start; pos < content.length() && Character.isDigit(content.charAt(end)); pos++) {
            end++;
        }
        if (start != end) {
            millisecond = Integer.valueOf(content.substring(start, end));
        } else {
            millisecond = 0;
        }
        int toTime = hour * 60 * 60 * 1000 + minute * 60 * 1000 + second * 1000 + millisecond;
        subtitle.b(toTime);
        return subtitle;
    }

    /**
     * Starts from utf-8, which is returned unchanged if opening or reading throws IOException.
     */
    public String b(File file) throws IOException {
        String charset = "utf-8";
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis); // 缓存大小，默认为8K（8192）
            InputStreamReader isr = new InputStreamReader(bis); // 默认编码
            // 检测的数据长度
            long length = file.length();
            long testLen = length > 1024 ? 1024 : length;
            byte[] bcond = new byte[(int) (1024 + 1)];
            // At most 1024 bytes are read into a 1025-byte array, so bytes not filled stay zero
            // when the array is handed to t.
            bis.read(bcond, 0, (int) testLen);
            String detected = u.a(new t().a(bcond));
            if (detected.equalsIgnoreCase("ASCII")) {
                detected = "";
            } else if (detected.equalsIgnoreCase("OTHER")) {
                detected = "UTF-8";
            }
            charset = detected;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fis) {
                fis.close();
            }
            if (null != bis) {
                bis.close();
            }
        }
        return charset;
    }
}
