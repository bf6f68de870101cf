/*
 * Static helpers that assemble strings, plus a few unrelated ones for remote calls and parcels.
 * Most append to a StringBuilder the caller passes and return its toString, so that builder keeps
 * the added text afterwards. The capacity arguments only size a new builder and do not limit its
 * length.
 */
package app.text;

import android.os.Parcel;
import android.os.RemoteException;

import androidx.recyclerview.widget.RecyclerView;

import b.j.b.m;

import c.d.b.a.a.w.b.g1;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {

    /**
     * Plain int addition, so overflow wraps: Integer.MAX_VALUE plus 1, 0 and 0 gives
     * Integer.MIN_VALUE.
     */
    public static int sumInts(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }

    /**
     * Passes message and throwable to g1.g, then returns a new RemoteException for the caller to
     * throw; the throwable is not attached to it.
     */
    public static RemoteException logAndCreateRemoteException(String message, Throwable throwable) {
        g1.g(message, throwable);
        return new RemoteException();
    }

    /**
     * Example: a builder holding "a", given "b" and "c", returns "abc" and is left holding "abc".
     */
    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    public static String appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
        return builder.toString();
    }

    /**
     * The parser's position description comes first, then str.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String str) {
        sb.append(parser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    /**
     * Returns the builder itself, unlike the concat helpers, so more can be appended.
     */
    public static StringBuilder newBuilderWithValues(int capacity, String first, int second, String third, int fourth) {
        StringBuilder stringBuilder = new StringBuilder(capacity);
        stringBuilder.append(first);
        stringBuilder.append(second);
        stringBuilder.append(third);
        stringBuilder.append(fourth);
        return stringBuilder;
    }

    public static StringBuilder newBuilder(String str) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        return stringBuilder;
    }

    /**
     * Returns nothing, so results are read from sb; with "t=", 5 and "ms" it appends "t=5ms".
     */
    public static void appendWithLong(StringBuilder sb, String s1, long j, String s2) {
        sb.append(s1);
        sb.append(j);
        sb.append(s2);
    }

    /**
     * Same appends as appendFour but returns nothing.
     */
    public static void appendFourTo(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    /**
     * Recycles the parcel after reading the binder, so the caller must not use the parcel again.
     */
    public static c.d.b.a.f.a_2 readBinderInterface(Parcel parcel) {
        c.d.b.a.f.a_2 result = c.d.b.a.f.a_2.a_3.a0(parcel.readStrongBinder());
        parcel.recycle();
        return result;
    }

    /**
     * Example: capacity 16, "id=" and 7 give "id=7".
     */
    public static String concatWithInt(int capacity, String prefix, int value) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(prefix);
        builder.append(value);
        return builder.toString();
    }

    public static String concatWithInts(int capacity, String first, int second, String third, int fourth) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
        return builder.toString();
    }

    public static String concatWithLong(int capacity, String prefix, long value, String suffix) {
        StringBuilder builder = new StringBuilder(capacity);
        builder.append(prefix);
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Appends the view, its adapter, layout manager and context after what sb already holds.
     */
    public static String appendViewState(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return sb.toString();
    }

    /**
     * A null myObj appears as "null" through string concatenation.
     */
    public static String concatWithObject(String prefix, m myObj, String suffix) {
        return prefix + myObj + suffix;
    }

    public static String concat(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String prefix, String middle, String suffix) {
        return prefix + middle + suffix;
    }
}
