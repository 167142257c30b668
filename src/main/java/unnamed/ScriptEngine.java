package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the game's scripts, /script/*.s, on the game thread, and holds the global script variables.
 * <p>
 * A script is UTF-8 text, one statement per line; blank lines and lines starting with # are
 * skipped:
 * <pre>
 * &#64;38 "name" "text" "portrait"    call library command 38 with these arguments
 * NAME = &#64;45                      store a command's result in a global variable
 * NAME = 101                       store a value
 * if NAME == 1 goto yes            branch: operators == != &lt; &gt; &lt;= &gt;=
 * if &#64;84 7 goto done             branch when a command's result is true (or not 0)
 * goto end                         jump
 * :yes                             a label
 * </pre>
 * Values are ints in IntValue's forms (decimal, 0x hex, leading-0 octal), quoted strings (with
 * \n, \" and \\), true and false, arrays [a, b, c] of values, and variable names, which read 0
 * until they are set. Commands 32-131 go to GameConfig.executeCommand with their arguments in a
 * Vector, the first at index 0.
 * <p>
 * The canvas mode tells the frame loop what the script does: 0 idle, 1 running, 2 suspended while
 * a screen waits for the player, 3 finished.
 */
public final class ScriptEngine {
    /**
     * Static, so variables are shared by every engine and kept from one script to the next. names
     * keeps the order in which each was first set.
     */
    private static final Hashtable variables = new Hashtable();
    private static final Vector names = new Vector();

    private final GameConfig canvas;
    private String[] lines = new String[0];
    private int pc;

    public ScriptEngine(GameConfig canvas) {
        this.canvas = canvas;
    }

    public void runScript(String path) {
        // Cleared first, so a script that fails to load runs as empty and finishes at once with
        // mode 3.
        lines = new String[0];
        try {
            lines = DrawUtil.split(new String(DrawUtil.readAll("".getClass().getResourceAsStream(path)), "UTF-8"), '\n');
        } catch (Exception e) {
            System.out.println("No Such Script: " + path);
        }
        pc = 0;
        // run loops only while the mode is 1.
        canvas.setMode((byte) 1);
        run();
    }

    /** Stops the script after the current command; the frame loop goes on. */
    public void pause() {
        // Only a running script can be suspended. A command that calls this ends run's loop once
        // that command returns.
        if (canvas.getMode() == 1) {
            canvas.setMode((byte) 2);
        }
    }

    /** Continues a suspended script up to its next suspension or its end. */
    public void resume() {
        if (canvas.getMode() == 2) {
            canvas.setMode((byte) 1);
            run();
        }
    }

    private void run() {
        while (canvas.getMode() == 1) {
            if (pc >= lines.length) {
                canvas.setMode((byte) 3);
                return;
            }
            // pc moves past the line before it runs, so a jump can set pc directly and a resumed
            // script continues on the next line.
            String line = lines[pc++].trim();
            try {
                // Label lines do nothing when reached; jump finds them by scanning.
                if (line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != ':') {
                    execute(line);
                }
            } catch (Exception e) {
                System.out.println("Script Error at line " + pc + ": " + line);
                e.printStackTrace();
            }
        }
    }

    private void execute(String line) {
        Vector tokens = tokenize(line);
        String first = (String) tokens.elementAt(0);
        if (first.equals("goto")) {
            jump((String) tokens.elementAt(1));
        } else if (first.equals("if")) {
            // A quoted "goto" keeps its opening quote as a token and never matches here.
            int gotoAt = tokens.indexOf("goto");
            boolean taken;
            // Three forms: "if X goto L", "if A op B goto L" when A is not a command, and
            // otherwise a command call with its arguments between if and goto.
            if (gotoAt == 2) {
                taken = truth(evaluate(tokens, 1, 2));
            } else if (gotoAt == 4 && !((String) tokens.elementAt(1)).startsWith("@")) {
                // Both operands go through intOf, so a string operand throws ClassCastException
                // and the line is skipped.
                taken = compare(intOf(value((String) tokens.elementAt(1))), (String) tokens.elementAt(2),
                        intOf(value((String) tokens.elementAt(3))));
            } else {
                taken = truth(evaluate(tokens, 1, gotoAt));
            }
            if (taken) {
                jump((String) tokens.elementAt(gotoAt + 1));
            }
        } else if (tokens.size() > 2 && "=".equals(tokens.elementAt(1))) {
            Value v = evaluate(tokens, 2, tokens.size());
            setVariable(first, new IntValue(v == null ? 0 : intOf(v)));
        } else {
            // A bare command; its result is dropped.
            evaluate(tokens, 0, tokens.size());
        }
    }

    /** A command call "@N args..." or a single value. */
    private Value evaluate(Vector tokens, int from, int to) {
        String head = (String) tokens.elementAt(from);
        if (!head.startsWith("@")) {
            return value(head);
        }
        Vector args = new Vector();
        for (int i = from + 1; i < to; i++) {
            args.addElement(value((String) tokens.elementAt(i)));
        }
        // A head that is not "@" followed by digits throws NumberFormatException.
        return canvas.executeCommand(args, Integer.parseInt(head.substring(1)));
    }

    private Value value(String token) {
        char c = token.charAt(0);
        if (c == '"') {
            // tokenize already dropped the closing quote, so only the opening one is removed here.
            return new LabelText(token.substring(1));
        }
        if (c == '[') {
            // The brackets are stripped and the inside is split again, so nested arrays recurse.
            Vector items = tokenize(token.substring(1, token.length() - 1));
            ArrayValue array = new ArrayValue(new int[] {items.size()});
            for (int i = 0; i < items.size(); i++) {
                array.setAt(new int[] {i}, value((String) items.elementAt(i)));
            }
            return array;
        }
        if (c == '-' || (c >= '0' && c <= '9')) {
            // The minus is applied here and the rest goes to IntValue: "-0x10" gives -16.
            return c == '-' ? new IntValue(-new IntValue(token.substring(1)).value) : new IntValue(token);
        }
        if (token.equals("true") || token.equals("false")) {
            return new ResultValue(token.equals("true"));
        }
        // Any other word is a variable name, and an unknown one reads 0.
        return getVariable(token);
    }

    private static int intOf(Value v) {
        // Only ints and booleans are accepted; any other value throws ClassCastException.
        return v instanceof ResultValue ? (((ResultValue) v).value ? 1 : 0) : ((IntValue) v).value;
    }

    private static boolean truth(Value v) {
        // A command that returns null counts as false.
        return v != null && intOf(v) != 0;
    }

    private static boolean compare(int a, String op, int b) {
        if (op.equals("==")) return a == b;
        if (op.equals("!=")) return a != b;
        if (op.equals("<")) return a < b;
        if (op.equals(">")) return a > b;
        if (op.equals("<=")) return a <= b;
        if (op.equals(">=")) return a >= b;
        throw new IllegalArgumentException("operator " + op);
    }

    private void jump(String label) {
        // Searches from the top, so the first matching label wins. Lines are trimmed before
        // comparing.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().equals(":" + label)) {
                // Execution continues on the line after the label.
                pc = i + 1;
                return;
            }
        }
        // run logs this, and the script continues with the line after the goto.
        throw new IllegalArgumentException("No Such Label: " + label);
    }

    /**
     * Splits at spaces and commas outside quotes and brackets. A string token keeps its opening
     * quote and loses the closing one, with its escapes resolved; an array token keeps its brackets.
     */
    private static Vector tokenize(String s) {
        Vector tokens = new Vector();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == ',' || c == '\r') {
                i++;
            } else if (c == '"') {
                StringBuffer sb = new StringBuffer("\"");
                // An unclosed quote runs off the end and throws StringIndexOutOfBoundsException.
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        // Only \n is translated. Any other escaped character is kept as is, so \"
                        // gives " and \\ gives \.
                        sb.append(d == 'n' ? '\n' : d);
                    } else {
                        sb.append(d);
                    }
                }
                tokens.addElement(sb.toString());
                // Steps over the closing quote.
                i++;
            } else if (c == '[') {
                int depth = 0, start = i;
                boolean quoted = false;
                do {
                    char d = s.charAt(i);
                    // Brackets inside quoted strings are not counted. A quote preceded by a
                    // backslash does not toggle.
                    if (d == '"' && s.charAt(i - 1) != '\\') quoted = !quoted;
                    if (!quoted && d == '[') depth++;
                    if (!quoted && d == ']') depth--;
                    i++;
                } while (depth > 0);
                tokens.addElement(s.substring(start, i));
            } else {
                int start = i;
                while (i < s.length() && " \t,\r".indexOf(s.charAt(i)) < 0) i++;
                tokens.addElement(s.substring(start, i));
            }
        }
        return tokens;
    }

    /** Unknown names read 0: SMALL is read every frame before any script sets it. */
    public static IntValue getVariable(String name) {
        Value v = (Value) variables.get(name);
        // Values that are not ints, such as strings stored through setVariable, also read 0 here.
        return v instanceof IntValue ? (IntValue) v : new IntValue(0);
    }

    public static void setVariable(String name, Value value) {
        if (!variables.containsKey(name)) {
            names.addElement(name);
        }
        variables.put(name, value);
    }

    /** Name and value pairs, in the order the names were first set. */
    public static Object[] getVariables() {
        // Names sit at even indexes, each followed by its value.
        Object[] pairs = new Object[names.size() * 2];
        for (int i = 0; i < names.size(); i++) {
            pairs[i * 2] = names.elementAt(i);
            pairs[i * 2 + 1] = variables.get(names.elementAt(i));
        }
        return pairs;
    }

    public static int popInt(Vector args) {
        return intOf((Value) popObject(args));
    }

    public static String popString(Vector args) {
        return ((Value) popObject(args)).describe();
    }

    public static boolean popBoolean(Vector args) {
        return truth((Value) popObject(args));
    }

    public static Object popObject(Vector args) {
        // Removing the first element lets a command read its arguments in order. An empty Vector
        // throws ArrayIndexOutOfBoundsException.
        Object first = args.elementAt(0);
        args.removeElementAt(0);
        return first;
    }
}
