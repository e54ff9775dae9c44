package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * One bound of a component as an expression, such as "4", "parent.width-8" or
 * "tag{ok}.x-tag{ok}.width-4". The expression allows numbers, + - * / and brackets, min(a,b) and
 * max(a,b), and these names:
 * <ul>
 * <li>parent.x, parent.y, parent.width, parent.height: the component's parent</li>
 * <li>parent.border.width, parent.border.height: what the parent's border takes across and down
 * (its left and right, or top and bottom, insets; 0 without a border)</li>
 * <li>this.x, this.y, this.width, this.height: the bounds being resolved (or the component's own)</li>
 * <li>tag{t}.x, .y, .width, .height, .right, .bottom: the component tagged t in the same window</li>
 * <li>window.width, window.height: the window's skin content pane; screen.width, screen.height</li>
 * <li>any other name: a skin constant whose value is itself an expression, else the value the
 * application bridge gives (ApplicationBridge.evaluateExpressionToken)</li>
 * </ul>
 * A name that cannot be resolved yet counts as 0 and leaves the value unresolved.
 */
public final class ComponentBoundsValue {
    /** Constants may refer to other constants; deeper chains are taken as a loop. */
    private static final int    MAX_DEPTH = 16;

    private String              value = null;
    private ArrayList           tokens = null;
    private boolean             resolved = true;

    // Evaluation state
    private int                 position;
    private ArrayList           current;
    private boolean             missing;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        tokens = null;
        resolved = !needsResolving();
    }

    /**
     * Sets the expression; it is split into tokens on first evaluation.
     */
    public void parse(String value) {
        setValue(value);
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * True when there is an expression at all; an empty value leaves the bound as it is.
     */
    public boolean needsResolving() {
        return (value != null) && (value.trim().length() > 0);
    }

    /**
     * Evaluates the expression and records whether every name in it could be resolved.
     */
    public int resolve(InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds) {
        return evaluate(query, frame, bounds, useBounds);
    }

    /**
     * Evaluates the expression. With useBounds, "this" refers to the given bounds rather than the
     * component's current ones.
     */
    public int evaluate(InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds) {
        if (!needsResolving()) {
            resolved = true;
            return 0;
        }
        missing = false;
        if ((frame == null) && (query != null)) {
            frame = SkinWindow.getSkinFrame(query.getBaseComponent());
        }
        double result = 0;
        try {
            if (tokens == null) {
                tokens = tokenize(value);
            }
            result = evaluate(tokens, query, frame, bounds, useBounds, 0);
        } catch (RuntimeException e) {
            System.err.println("Invalid bounds expression: " + value + " (" + e.getMessage() + ")");
            missing = true;
        }
        resolved = !missing;
        return (int) result;
    }

    private double evaluate(ArrayList list, InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("constant loop");
        }
        ArrayList savedList = current;
        int savedPosition = position;
        current = list;
        position = 0;
        try {
            double v = parseSum(query, frame, bounds, useBounds, depth);
            if (position < current.size()) {
                throw new IllegalArgumentException("unexpected " + current.get(position));
            }
            return v;
        } finally {
            current = savedList;
            position = savedPosition;
        }
    }

    private String peek() {
        return (position < current.size()) ? (String)current.get(position) : null;
    }

    private String next() {
        if (position >= current.size()) {
            throw new IllegalArgumentException("expression ends early");
        }
        return (String)current.get(position++);
    }

    private double parseSum(InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds, int depth) {
        double v = parseProduct(query, frame, bounds, useBounds, depth);
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = next();
            double w = parseProduct(query, frame, bounds, useBounds, depth);
            v = op.equals("+") ? v + w : v - w;
        }
        return v;
    }

    private double parseProduct(InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds, int depth) {
        double v = parseUnary(query, frame, bounds, useBounds, depth);
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = next();
            double w = parseUnary(query, frame, bounds, useBounds, depth);
            if (op.equals("*")) {
                v = v * w;
            } else {
                v = (w == 0) ? 0 : v / w;
            }
        }
        return v;
    }

    private double parseUnary(InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds, int depth) {
        if ("-".equals(peek())) {
            next();
            return -parseUnary(query, frame, bounds, useBounds, depth);
        }
        if ("+".equals(peek())) {
            next();
        }
        return parsePrimary(query, frame, bounds, useBounds, depth);
    }

    private double parsePrimary(InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds, int depth) {
        String t = next();
        if (t.equals("(")) {
            double v = parseSum(query, frame, bounds, useBounds, depth);
            expect(")");
            return v;
        }
        char c = t.charAt(0);
        if (Character.isDigit(c) || (c == '.')) {
            return Double.parseDouble(t);
        }
        if ("(".equals(peek()) && (t.equalsIgnoreCase("min") || t.equalsIgnoreCase("max"))) {
            next();
            double a = parseSum(query, frame, bounds, useBounds, depth);
            expect(",");
            double b = parseSum(query, frame, bounds, useBounds, depth);
            expect(")");
            return t.equalsIgnoreCase("min") ? Math.min(a, b) : Math.max(a, b);
        }
        return lookup(t, query, frame, bounds, useBounds, depth);
    }

    private void expect(String token) {
        String t = next();
        if (!t.equals(token)) {
            throw new IllegalArgumentException("'" + token + "' expected, found " + t);
        }
    }

    /**
     * Value of a name, or 0 with the value marked unresolved.
     */
    private double lookup(String name, InstanceQuery query, SkinFrame frame, Rectangle bounds, boolean useBounds, int depth) {
        JComponent base = (query != null) ? query.getBaseComponent() : null;
        String lower = name.toLowerCase();

        if (lower.startsWith("parent.")) {
            Component parent = (base != null) ? base.getParent() : null;
            if ((parent != null) && lower.startsWith("parent.border.")) {
                Insets in = (parent instanceof JComponent) && (((JComponent)parent).getBorder() != null)
                    ? ((JComponent)parent).getBorder().getBorderInsets(parent) : new Insets(0, 0, 0, 0);
                return field(new Rectangle(in.left, in.top, in.left + in.right, in.top + in.bottom), lower.substring(14), name);
            }
            if (parent != null) {
                return field(parent.getBounds(), lower.substring(7), name);
            }
        } else if (lower.startsWith("this.")) {
            Rectangle r = (useBounds && (bounds != null)) ? bounds : ((base != null) ? base.getBounds() : null);
            if (r != null) {
                return field(r, lower.substring(5), name);
            }
        } else if (lower.startsWith("tag{")) {
            int end = name.indexOf('}');
            if ((end > 0) && (frame != null) && (frame.getSkinContentPane() != null)) {
                InstanceQuery tagged = frame.getSkinContentPane().findTaggedComponent(name.substring(4, end).trim());
                if ((tagged != null) && (tagged.getBaseComponent().getParent() != null)) {
                    return field(tagged.getBaseComponent().getBounds(), lower.substring(end + 1).replaceFirst("^\\.", ""), name);
                }
            }
        } else if (lower.startsWith("window.")) {
            if ((frame != null) && (frame.getSkinContentPane() != null)) {
                return field(frame.getSkinContentPane().getBounds(), lower.substring(7), name);
            }
        } else if (lower.startsWith("screen.")) {
            return field(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()), lower.substring(7), name);
        } else {
            Skin skin = (frame != null) ? frame.getSkin() : null;
            String constant = (skin != null) ? skin.findConstant(name) : null;
            if (constant != null) {
                return evaluate(tokenize(constant), query, frame, bounds, useBounds, depth + 1);
            }
            if ((skin != null) && (skin.getBridge() != null)) {
                Double d = skin.getBridge().evaluateExpressionToken(name, base, (base != null) ? base.getBorder() : null);
                if (d != null) {
                    return d.doubleValue();
                }
            }
        }
        missing = true;
        return 0;
    }

    private double field(Rectangle r, String field, String name) {
        if (field.equals("x")) return r.x;
        if (field.equals("y")) return r.y;
        if (field.equals("width")) return r.width;
        if (field.equals("height")) return r.height;
        if (field.equals("right")) return r.x + r.width;
        if (field.equals("bottom")) return r.y + r.height;
        throw new IllegalArgumentException("unknown field in " + name);
    }

    /**
     * Splits an expression into numbers, names (dotted, with tag{...} kept whole) and the
     * characters + - * / ( ) ,.
     */
    private static ArrayList tokenize(String text) {
        ArrayList list = new ArrayList();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("+-*/(),".indexOf(c) >= 0) {
                list.add(String.valueOf(c));
                i++;
            } else if (Character.isDigit(c) || (c == '.')) {
                int start = i;
                while ((i < n) && (Character.isDigit(text.charAt(i)) || (text.charAt(i) == '.'))) i++;
                list.add(text.substring(start, i));
            } else {
                int start = i;
                while (i < n) {
                    char d = text.charAt(i);
                    if (d == '{') {
                        int end = text.indexOf('}', i);
                        i = (end < 0) ? n : end + 1;
                    } else if (Character.isLetterOrDigit(d) || (d == '.') || (d == '_')) {
                        i++;
                    } else {
                        break;
                    }
                }
                if (i == start) {
                    throw new IllegalArgumentException("unexpected '" + c + "' in " + text);
                }
                list.add(text.substring(start, i));
            }
        }
        return list;
    }
}
