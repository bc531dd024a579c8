/*
 * Compiles a small boolean expression language into a Condition that is evaluated later against a
 * Context. lex turns the text into tokens, and Parser builds nested lambdas by recursive descent.
 * OR binds loosest, then AND, then unary NOT, then parentheses or a single operand or comparison.
 * Operands are resolved through Context.value at test time, while permission: and world: operands
 * go to their own Context checks. Parse errors surface as IllegalArgumentException.
 */
package xyz.beltevio.donutscoreboard.common;

import java.util.ArrayList;
import java.util.List;

public final class Conditions {
    private Conditions() {}

    public interface Context {
        String value(String key);
        boolean permission(String permission);
        boolean world(String world);
    }

    public interface Condition { boolean test(Context context); }

    public static Condition parse(String input) {
        // A missing or blank condition always passes.
        if (input == null || input.isBlank()) return ctx -> true;
        // The 8192-character cap is checked before lexing, bounding the work on oversized input.
        if (input.length() > 8192) throw new IllegalArgumentException("Condition is too long");
        List<Token> tokens = lex(input);
        Parser parser = new Parser(tokens);
        Condition condition = parser.or();
        // Leftover tokens are an error, so "a b" fails instead of silently testing only a.
        if (!parser.atEnd()) throw parser.error("Unexpected token");
        return condition;
    }

    private enum Type { ATOM, STRING, LP, RP, AND, OR, NOT, OP }
    private record Token(Type type, String text) {}

    private static List<Token> lex(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            switch (c) {
                case '(' -> { tokens.add(new Token(Type.LP, "(")); i++; }
                case ')' -> { tokens.add(new Token(Type.RP, ")")); i++; }
                // ';' is accepted as a shorthand for &&
                case ';' -> { tokens.add(new Token(Type.AND, "&&")); i++; }
                case '&' -> {
                    if (i + 1 < input.length() && input.charAt(i + 1) == '&') { tokens.add(new Token(Type.AND, "&&")); i += 2; }
                    else throw new IllegalArgumentException("Use && for AND at position " + i);
                }
                // A single | is also read as OR, so "a | b" and "a || b" parse the same.
                case '|' -> { tokens.add(new Token(Type.OR, "|")); i += i + 1 < input.length() && input.charAt(i + 1) == '|' ? 2 : 1; }
                case '!' -> {
                    // != is a comparison operator; a lone ! is negation.
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') { tokens.add(new Token(Type.OP, "!=")); i += 2; }
                    else { tokens.add(new Token(Type.NOT, "!")); i++; }
                }
                case '=' -> {
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') { tokens.add(new Token(Type.OP, "==")); i += 2; }
                    else throw new IllegalArgumentException("Use == for equality at position " + i);
                }
                // Produces <, >, <= or >=.
                case '<', '>' -> {
                    if (i + 1 < input.length() && input.charAt(i + 1) == '=') { tokens.add(new Token(Type.OP, "" + c + '=')); i += 2; }
                    else { tokens.add(new Token(Type.OP, "" + c)); i++; }
                }
                // Either quote style works, and a backslash takes the next character literally, so
                // 'it\'s' yields it's.
                case '"', '\'' -> {
                    char quote = c; StringBuilder sb = new StringBuilder(); i++;
                    while (i < input.length() && input.charAt(i) != quote) {
                        char next = input.charAt(i++);
                        if (next == '\\') {
                            if (i >= input.length()) throw new IllegalArgumentException("Unclosed escape");
                            next = input.charAt(i++);
                        }
                        sb.append(next);
                    }
                    if (i >= input.length()) throw new IllegalArgumentException("Unclosed quoted string");
                    i++; tokens.add(new Token(Type.STRING, sb.toString()));
                }
                // A bare word runs until whitespace or any operator or quote character, so
                // %lvl%>=5 lexes as three tokens without spaces.
                default -> {
                    int start = i;
                    while (i < input.length() && !Character.isWhitespace(input.charAt(i))) {
                        char ch = input.charAt(i);
                        if ("()&|;!<>='\"".indexOf(ch) >= 0) break;
                        i++;
                    }
                    tokens.add(new Token(Type.ATOM, input.substring(start, i)));
                }
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<Token> tokens; private int pos; private int depth;
        Parser(List<Token> tokens) { this.tokens = tokens; }
        boolean atEnd() { return pos >= tokens.size(); }
        Token peek() { return atEnd() ? null : tokens.get(pos); }
        Token take() { return tokens.get(pos++); }
        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " near token " + pos);
        }

        /**
         * Left-associative chain; a || b && c parses as a || (b && c) because and() runs inside
         * each or() operand.
         */
        Condition or() {
            Condition left = and();
            while (!atEnd() && peek().type == Type.OR) {
                take(); Condition right = and(); Condition l = left;
                left = ctx -> l.test(ctx) || right.test(ctx);
            }
            return left;
        }
        Condition and() {
            Condition left = unary();
            while (!atEnd() && peek().type == Type.AND) {
                take(); Condition right = unary(); Condition l = left;
                left = ctx -> l.test(ctx) && right.test(ctx);
            }
            return left;
        }
        Condition unary() {
            // depth rises with every unary() call, including those reached through parentheses, so
            // both !!! chains and ((( nesting stop at 64 levels.
            if (++depth > 64) throw error("Condition nesting exceeds 64 levels");
            try {
                if (!atEnd() && peek().type == Type.NOT) { take(); Condition inner = unary(); return ctx -> !inner.test(ctx); }
                return primary();
            } finally { depth--; }
        }
        Condition primary() {
            if (atEnd()) throw error("Expected condition");
            if (peek().type == Type.LP) {
                take(); Condition inner = or();
                // A missing or wrong closing token fails here.
                if (atEnd() || take().type != Type.RP) throw error("Expected )");
                return inner;
            }
            String left = operand();
            if (!atEnd() && peek().type == Type.OP) {
                String op = take().text; String right = operand();
                // Both sides, quoted or not, are passed through ctx.value when the condition is
                // tested.
                return ctx -> compare(ctx.value(left), op, ctx.value(right));
            }
            // A lone operand is tested for truthiness instead of compared.
            return ctx -> truthy(ctx, left);
        }
        String operand() {
            if (atEnd()) throw error("Expected value");
            Token t = take(); if (t.type != Type.ATOM && t.type != Type.STRING) throw error("Expected value");
            return t.text;
        }
    }

    /**
     * After the prefix is removed, the rest is the permission node or world name. Otherwise a
     * value counts as false when null, empty, "false" in any case, or exactly "0".
     */
    private static boolean truthy(Context ctx, String token) {
        if (token.startsWith("permission:")) return ctx.permission(token.substring(11));
        if (token.startsWith("world:")) return ctx.world(token.substring(6));
        String value = ctx.value(token);
        return value != null && !value.isEmpty() && !value.equalsIgnoreCase("false") && !value.equals("0");
    }

    /**
     * Null sides become empty. When both sides parse as finite numbers all six operators compare
     * numerically, so "10" > "9" is true. Otherwise only == and != work, as exact string checks,
     * and ordering operators are false.
     */
    private static boolean compare(String left, String op, String right) {
        if (left == null) left = ""; if (right == null) right = "";
        Double ln = number(left), rn = number(right);
        if (ln != null && rn != null) {
            int c = Double.compare(ln, rn);
            return switch (op) { case "==" -> c == 0; case "!=" -> c != 0; case ">" -> c > 0; case "<" -> c < 0; case ">=" -> c >= 0; case "<=" -> c <= 0; default -> false; };
        }
        return switch (op) { case "==" -> left.equals(right); case "!=" -> !left.equals(right); default -> false; };
    }

    private static Double number(String s) {
        // NaN, infinities and unparseable text all return null, which forces string comparison.
        try { double d = Double.parseDouble(s); return Double.isFinite(d) ? d : null; }
        catch (Exception ignored) { return null; }
    }
}
