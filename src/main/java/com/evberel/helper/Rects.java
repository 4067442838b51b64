package com.evberel.helper;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads RectF (which is not Serializable) in Java serialization streams: a presence
 * flag, then left, top, right and bottom.
 */
public class Rects
{
    public static void writeRectF(ObjectOutputStream out, RectF rect) throws IOException
    {
        out.writeBoolean(rect != null);
        if (rect != null)
        {
            out.writeFloat(rect.left);
            out.writeFloat(rect.top);
            out.writeFloat(rect.right);
            out.writeFloat(rect.bottom);
        }
    }

    public static RectF readRectF(ObjectInputStream in) throws IOException
    {
        if (!in.readBoolean())
            return null;
        float left = in.readFloat();
        float top = in.readFloat();
        float right = in.readFloat();
        float bottom = in.readFloat();
        return new RectF(left, top, right, bottom);
    }
}
