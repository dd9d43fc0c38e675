// Stand-in for android.util.FloatMath, which TouchImage calls and which Android removed in API 23:
// float versions of java.lang.Math.
package android.util;

public final class FloatMath {

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
