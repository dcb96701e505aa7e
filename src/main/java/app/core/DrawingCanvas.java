/*
 * Defines a drawing surface whose methods are all annotated @ScriptAllowed. The setters and add
 * methods take Object... arguments and return the canvas, so calls can be chained, as in
 * enableBrush().setBrushColor(...).setBrushSize(...). The getters report opacity as an int and
 * brush and eraser sizes as floats. clearDrawing, undo, redo, saveDrawing and hasDrawing report
 * their outcome as a boolean.
 */
package app.core;

import com.pelvera.annotations.ScriptAllowed;

public interface DrawingCanvas {

    @ScriptAllowed
    boolean clearDrawing();

    @ScriptAllowed
    DrawingCanvas addLine(Object... args);

    @ScriptAllowed
    DrawingCanvas setTool(Object... args);

    @ScriptAllowed
    DrawingCanvas enableBrush();

    @ScriptAllowed
    DrawingCanvas enableEraser();

    @ScriptAllowed
    DrawingCanvas setOpacity(Object... args);

    @ScriptAllowed
    int getOpacity();

    @ScriptAllowed
    DrawingCanvas setBrushColor(Object... args);

    @ScriptAllowed
    DrawingCanvas setBrushSize(Object... args);

    @ScriptAllowed
    float getBrushSize();

    @ScriptAllowed
    DrawingCanvas setEraserSize(Object... args);

    @ScriptAllowed
    float getEraserSize();

    @ScriptAllowed
    DrawingCanvas addText(Object... args);

    @ScriptAllowed
    DrawingCanvas addImage(Object... args);

    @ScriptAllowed
    boolean undo();

    @ScriptAllowed
    boolean redo();

    @ScriptAllowed
    boolean saveDrawing(Object... args);

    @ScriptAllowed
    boolean hasDrawing();
}
