/*
 * DALVERIO.scriptCompressor: takes the comments and needless white space out of a script,
 * keeping its meaning.
 */
DALVERIO.scriptCompressor = {
    compress: function (source) {
        var s = String(source), out = "", i = 0, space = false, newline = false;
        var lineEnd = /[\n\r\u2028\u2029]/;
        function isWord(c) {
            return /[\w$]/.test(c) || c > "\x7f";
        }
        // Copies a string or regular expression literal as it is, with its escapes and [...] classes
        function literal(end, what) {
            var inClass = false;
            out += s.charAt(i++);
            while (true) {
                var c = s.charAt(i++);
                if (c == "" || lineEnd.test(c)) {
                    throw new Error("Unterminated " + what);
                }
                out += c;
                if (c == "\\") {
                    out += s.charAt(i++);
                    if (s.charAt(i - 1) == "\r" && s.charAt(i) == "\n") {
                        out += s.charAt(i++);
                    }
                } else if (c == "[" && end == "/") {
                    inClass = true;
                } else if (c == "]") {
                    inClass = false;
                } else if (c == end && !inClass) {
                    return;
                }
            }
        }
        while (i < s.length) {
            var c = s.charAt(i), next = s.charAt(i + 1);
            if (/\s/.test(c)) {
                space = true;
                newline = newline || lineEnd.test(c);
                i++;
            } else if (c == "/" && next == "/") {
                while (i < s.length && !lineEnd.test(s.charAt(i))) {
                    i++;
                }
            } else if (c == "/" && next == "*") {
                var end = s.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new Error("Unterminated comment");
                }
                space = true;
                newline = newline || lineEnd.test(s.substring(i, end));
                i = end + 2;
            } else {
                var last = out.charAt(out.length - 1);
                var operand = out == "" || "(,=:[!&|?{};+-*%<>~^".indexOf(last) >= 0
                    || /(^|[^\w$])(return|typeof)$/.test(out.slice(-7));
                if (space && out != "") {
                    if (newline && (isWord(last) || ")]}'\"+-".indexOf(last) >= 0)
                        && (isWord(c) || "([{'\"+-!~".indexOf(c) >= 0)) {
                        out += "\n";
                    } else if (isWord(last) && isWord(c) || (c == "+" || c == "-") && c == last) {
                        out += " ";
                    }
                }
                space = newline = false;
                if (c == "'" || c == '"') {
                    literal(c, "string literal");
                } else if (c == "/" && operand) {
                    literal(c, "regular expression");
                } else {
                    out += c;
                    i++;
                }
            }
        }
        return out;
    }
};
