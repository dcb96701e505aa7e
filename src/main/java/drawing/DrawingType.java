package drawing;

/**
 * Kind of item a drawing change is about: a freehand brush stroke or an item added by code.
 */
public enum DrawingType {
    BrushDrawing,
    Image,
    Line,
    Text
}
