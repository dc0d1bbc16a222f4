package solsara;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one element's attributes: numbers, lengths, enums, colours, transforms and references to
 * other elements by id. A value that does not parse is treated as absent.
 */
public final class ParseContext {
    private static final Logger LOG = LoggerFactory.getLogger(ParseContext.class);
    private static final Pattern LENGTH = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*([a-zA-Z%]*)");
    private static final Pattern URL = Pattern.compile("url\\(\\s*#([^)\\s]+)\\s*\\)");
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
    private static final Map<String, Color> NAMED = Map.ofEntries(
            Map.entry("black", Color.BLACK), Map.entry("silver", new Color(192, 192, 192)),
            Map.entry("gray", new Color(128, 128, 128)), Map.entry("white", Color.WHITE),
            Map.entry("maroon", new Color(128, 0, 0)), Map.entry("red", Color.RED),
            Map.entry("purple", new Color(128, 0, 128)), Map.entry("fuchsia", Color.MAGENTA),
            Map.entry("green", new Color(0, 128, 0)), Map.entry("lime", Color.GREEN),
            Map.entry("olive", new Color(128, 128, 0)), Map.entry("yellow", Color.YELLOW),
            Map.entry("navy", new Color(0, 0, 128)), Map.entry("blue", Color.BLUE),
            Map.entry("teal", new Color(0, 128, 128)), Map.entry("aqua", Color.CYAN));

    @Nullable private final MarkupNode parent;
    @NotNull private final Map<String, String> attributes;
    @NotNull private final Map<String, ? extends MarkupNode> elementsById;

    /**
     * @param parent       the enclosing element, null for a root
     * @param attributes   the element's attributes by name
     * @param elementsById the document's elements by id, for url(#id) and href references
     */
    public ParseContext(@Nullable MarkupNode parent, @NotNull Map<String, String> attributes,
                        @NotNull Map<String, ? extends MarkupNode> elementsById) {
        this.parent = parent;
        this.attributes = attributes;
        this.elementsById = elementsById;
    }

    @Nullable
    public MarkupNode getParent() {
        return parent;
    }

    @Nullable
    public String getAttribute(@NotNull String name) {
        String value = attributes.get(name);
        return value == null ? null : value.trim();
    }

    public float getFloat(@NotNull String name, float fallback) {
        String value = getAttribute(name);
        if (value == null) return fallback;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            LOG.debug("Attribute {}=\"{}\" is not a number", name, value);
            return fallback;
        }
    }

    /**
     * Numbers separated by commas and/or whitespace; reading stops at the first one that does not
     * parse. A missing attribute gives an empty array.
     */
    @NotNull
    public float[] getFloatArray(@NotNull String name) {
        String value = getAttribute(name);
        if (value == null || value.isEmpty()) return new float[0];
        String[] parts = value.split("[\\s,]+");
        float[] result = new float[parts.length];
        int count = 0;
        for (String part : parts) {
            try {
                result[count] = Float.parseFloat(part);
                count++;
            } catch (NumberFormatException e) {
                LOG.debug("Attribute {} stops at \"{}\"", name, part);
                break;
            }
        }
        return Arrays.copyOf(result, count);
    }

    @NotNull
    public FloatCompare getLength(@NotNull String name, @NotNull FloatCompare fallback) {
        String value = getAttribute(name);
        if (value == null) return fallback;
        if (value.equals("auto")) return FloatCompare.AUTO;
        Matcher m = LENGTH.matcher(value);
        LengthUnit unit = m.matches() ? LengthUnit.fromSuffix(m.group(2)) : null;
        if (unit == null) {
            LOG.debug("Attribute {}=\"{}\" is not a length", name, value);
            return fallback;
        }
        return new FloatCompare(Float.parseFloat(m.group(1)), unit);
    }

    @NotNull
    public FloatCompare readLength(@NotNull String name, float fallback) {
        return getLength(name, new FloatCompare(fallback, LengthUnit.PX));
    }

    @NotNull
    public FloatCompare getHorizontalLength(@NotNull String name) {
        return getLength(name, FloatCompare.ZERO);
    }

    @NotNull
    public FloatCompare getVerticalLength(@NotNull String name) {
        return getLength(name, FloatCompare.ZERO);
    }

    /**
     * The constant whose name equals the value, ignoring case (objectBoundingBox gives
     * ObjectBoundingBox); otherwise the fallback.
     */
    @NotNull
    public <E extends Enum<E>> E getEnum(@NotNull String name, @NotNull E fallback) {
        String value = getAttribute(name);
        if (value == null) return fallback;
        for (E constant : fallback.getDeclaringClass().getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) return constant;
        }
        return fallback;
    }

    /**
     * A transform list (matrix, translate, scale, rotate, skewX, skewY) applied left to right, or
     * null when the attribute is missing or does not parse.
     */
    @Nullable
    public AffineTransform getTransform(@NotNull String name) {
        String value = getAttribute(name);
        if (value == null) return null;
        AffineTransform result = new AffineTransform();
        Matcher m = TRANSFORM.matcher(value);
        while (m.find()) {
            String[] parts = m.group(2).trim().split("[\\s,]+");
            double[] a = new double[6];
            try {
                for (int i = 0; i < parts.length && i < 6; i++) a[i] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                LOG.debug("Attribute {}=\"{}\" is not a transform", name, value);
                return null;
            }
            int n = parts.length;
            switch (m.group(1)) {
                case "matrix": result.concatenate(new AffineTransform(a)); break;
                case "translate": result.translate(a[0], n > 1 ? a[1] : 0); break;
                case "scale": result.scale(a[0], n > 1 ? a[1] : a[0]); break;
                case "rotate": result.rotate(Math.toRadians(a[0]), a[1], a[2]); break;
                case "skewX": result.shear(Math.tan(Math.toRadians(a[0])), 0); break;
                case "skewY": result.shear(0, Math.tan(Math.toRadians(a[0]))); break;
                default:
                    LOG.debug("Attribute {}: unknown transform {}", name, m.group(1));
                    return null;
            }
        }
        return result;
    }

    /**
     * A colour written as #rgb, #rrggbb, rgb(r, g, b) or a basic colour name. Never null: a missing
     * or unreadable colour is black.
     */
    @NotNull
    public Color getColor(@NotNull String name) {
        String value = getAttribute(name);
        if (value == null) return ColorPaintProvider.DEFAULT_COLOR;
        String v = value.toLowerCase(Locale.ROOT);
        try {
            if (v.startsWith("#") && v.length() == 4) {
                int rgb = Integer.parseInt(v.substring(1), 16);
                return new Color(((rgb >> 8) & 0xF) * 17, ((rgb >> 4) & 0xF) * 17, (rgb & 0xF) * 17);
            }
            if (v.startsWith("#") && v.length() == 7) return new Color(Integer.parseInt(v.substring(1), 16));
        } catch (NumberFormatException e) {
            LOG.debug("Attribute {}=\"{}\" is not a colour", name, value);
            return ColorPaintProvider.DEFAULT_COLOR;
        }
        Matcher m = RGB.matcher(v);
        if (m.matches()) {
            return new Color(Math.min(255, Integer.parseInt(m.group(1))), Math.min(255, Integer.parseInt(m.group(2))),
                    Math.min(255, Integer.parseInt(m.group(3))));
        }
        return NAMED.getOrDefault(v, ColorPaintProvider.DEFAULT_COLOR);
    }

    /**
     * The id an href (or xlink:href) attribute points at, without its leading #.
     */
    @Nullable
    public String getHref() {
        String value = getAttribute("href");
        if (value == null) value = getAttribute("xlink:href");
        return (value != null && value.startsWith("#")) ? value.substring(1) : null;
    }

    /**
     * The id in an attribute written as url(#id), or null.
     */
    @Nullable
    public String getReference(@NotNull String name) {
        String value = getAttribute(name);
        if (value == null) return null;
        Matcher m = URL.matcher(value);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * The element with the given id when it is of the given type, otherwise null.
     */
    @Nullable
    public <T> T getElement(@NotNull Class<T> type, @Nullable String id) {
        if (id == null) return null;
        Object element = elementsById.get(id);
        return type.isInstance(element) ? type.cast(element) : null;
    }

    @Nullable
    public <T> T getReferenced(@NotNull Class<T> type, @Nullable String id) {
        return getElement(type, id);
    }
}
