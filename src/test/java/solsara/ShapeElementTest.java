/*
 * Checks shape elements by drawing them. read() passes attributes and an id map through
 * ParseContext into readAttributes. paint() then renders the shapes with NodeRenderer onto a
 * 200x120 white image, and the tests sample single pixels. Other tests inspect the parsed marker
 * fields by reflection, or walk getOutline's path segments to see how polygon and polyline points
 * are read.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShapeElementTest {
    /**
     * Shared by painting and outline tests; its 200x120 size matches the image paint() creates.
     */
    private static final RenderHints HINTS = new RenderHints(new MeasureContext(200, 120, 16, 8));
    private static final int WHITE = Color.WHITE.getRGB();

    @BeforeAll
    static void headless() {
        // Set before any test so the BufferedImage and Graphics2D work runs without a display.
        System.setProperty("java.awt.headless", "true");
    }

    private static <T extends ShapeElement> T read(T shape, Map<String, String> attributes, Map<String, MarkupNode> ids) {
        // No parent node is given; the id map is what lets url(#id) references resolve.
        shape.readAttributes(new ParseContext(null, attributes, ids));
        return shape;
    }

    private static BufferedImage paint(ShapeElement... shapes) {
        // Everything starts white, so any pixel a shape does not touch compares equal to WHITE.
        // Shapes are drawn in order on one Graphics2D, each through a new Renderer.
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 120);
        for (ShapeElement shape : shapes) NodeRenderer.renderNode(new Renderer(g), HINTS, shape);
        g.dispose();
        return image;
    }

    @Test
    void drawsCircleRectAndPolygonAtTheirAttributesAndNothingForRadiusZero() {
        BufferedImage image = paint(
                read(new CircleElement(), Map.of("cx", "40", "cy", "40", "r", "30", "fill", "red"), Map.of()),
                read(new RectElement(), Map.of("x", "90", "y", "10", "width", "50", "height", "60", "fill", "#00f"), Map.of()),
                read(new PolygonElement(), Map.of("points", "150,110 190,110 170,75", "fill", "lime"), Map.of()));
        assertEquals(Color.RED.getRGB(), image.getRGB(40, 40));
        // (15,40) lies 25 units from the centre (40,40), inside the radius of 30. (15,15) is about
        // 35.4 away, so it stays white.
        assertEquals(Color.RED.getRGB(), image.getRGB(15, 40));
        assertEquals(WHITE, image.getRGB(15, 15)); // inside the circle's box, outside the circle
        // The rectangle spans x 90..140 and y 10..70, so (91,69) is just inside and (142,40) just
        // past the right edge.
        assertEquals(Color.BLUE.getRGB(), image.getRGB(91, 69));
        assertEquals(WHITE, image.getRGB(142, 40));
        assertEquals(Color.GREEN.getRGB(), image.getRGB(170, 105));
        // At y=80 the triangle's left edge runs from (150,110) to (170,75) and sits near x=167, so
        // x=155 lies outside it.
        assertEquals(WHITE, image.getRGB(155, 80)); // inside the triangle's box, outside the triangle

        // A zero radius draws neither fill nor stroke; every pixel is checked.
        BufferedImage empty = paint(read(new CircleElement(),
                Map.of("cx", "40", "cy", "40", "r", "0", "fill", "red", "stroke", "red"), Map.of()));
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 200; x++) assertEquals(WHITE, empty.getRGB(x, y), x + "," + y);
        }
    }

    @Test
    void strokeWidthIsDrawnAndAnUnspecifiedWidthKeepsOnePixel() {
        Map<String, String> thick = Map.of("points", "150,110 190,110 170,75", "fill", "lime", "stroke", "black", "stroke-width", "10");
        Map<String, String> thin = Map.of("points", "150,110 190,110 170,75", "fill", "lime", "stroke", "black");
        // The bottom edge lies at y=110: a 10-unit outline reaches y=114, a 1-unit one does not.
        assertEquals(Color.BLACK.getRGB(), paint(read(new PolygonElement(), thick, Map.of())).getRGB(170, 114));
        // The second, unfilled triangle has no stroke-width of its own. Its bottom edge is at
        // y=100, and (30,104) stays white, showing that the first shape's width of 10 does not
        // carry over.
        assertEquals(WHITE, paint(read(new PolygonElement(), thick, Map.of()), read(new PolygonElement(), Map.of("points", "10,100 50,100 30,70", "stroke", "black"), Map.of())).getRGB(30, 104));
        assertEquals(WHITE, paint(read(new PolygonElement(), thin, Map.of())).getRGB(170, 114));
    }

    private static Object marker(ShapeElement shape, String field) throws ReflectiveOperationException {
        // The field is looked up by name on ShapeElement, so these strings must match its private
        // fields.
        var f = ShapeElement.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(shape);
    }

    @Test
    void genericMarkerFillsOnlyPositionsWithoutTheirOwnMarker() throws ReflectiveOperationException {
        MarkerElement all = new MarkerElement();
        MarkerElement end = new MarkerElement();
        // "box" is a RectElement, not a marker, so url(#box) resolves to something that cannot
        // serve as marker-mid.
        Map<String, MarkupNode> ids = Map.of("all", all, "end", end, "box", new RectElement());
        // marker-mid points at an element that is not a marker, so it falls back as well.
        RectElement shape = read(new RectElement(),
                Map.of("marker", "url(#all)", "marker-end", "url(#end)", "marker-mid", "url(#box)"), ids);
        // The generic marker fills start and mid, while marker-end keeps its own element.
        assertSame(all, marker(shape, "startMarker"));
        assertSame(all, marker(shape, "midMarker"));
        assertSame(end, marker(shape, "endMarker"));

        // Without a generic marker, positions that are not given stay null.
        RectElement noGeneric = read(new RectElement(), Map.of("marker-start", "url(#end)"), ids);
        assertSame(end, marker(noGeneric, "startMarker"));
        assertNull(marker(noGeneric, "midMarker"));
        assertNull(marker(noGeneric, "endMarker"));
    }

    private static List<String> segments(ShapeElement shape) {
        // Only the first point of each segment is recorded, and any segment type other than close
        // or moveto prints as "L".
        List<String> result = new ArrayList<>();
        float[] c = new float[6];
        // A null transform walks the outline in its own user-space coordinates.
        for (PathIterator it = shape.getOutline(HINTS).getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            result.add(type == PathIterator.SEG_CLOSE ? "Z" : (type == PathIterator.SEG_MOVETO ? "M" : "L") + c[0] + "," + c[1]);
        }
        return result;
    }

    @Test
    void polygonPointsArePairsSeparatedByCommasOrSpacesAndOnlyThePolygonCloses() {
        // Commas, spaces or both separate numbers, so the first six numbers form (10,10), (50,10)
        // and (30,40). From "junk" on, nothing adds a point.
        String points = " 10,10 50 10,30 , 40 junk 60";
        assertEquals(List.of("M10.0,10.0", "L50.0,10.0", "L30.0,40.0", "Z"),
                segments(read(new PolygonElement(), Map.of("points", points), Map.of())));
        // Same points, but the polyline outline has no closing segment.
        assertEquals(List.of("M10.0,10.0", "L50.0,10.0", "L30.0,40.0"),
                segments(read(new PolylineElement(), Map.of("points", points), Map.of())));
        // No points gives an empty shape.
        assertTrue(read(new PolygonElement(), Map.of(), Map.of()).getOutline(HINTS).getBounds2D().isEmpty());
    }
}
