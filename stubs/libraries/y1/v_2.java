/*
 * Stand-in for a hidden string resource class: a points at a placeholder string, as the real text
 * is hidden.
 */
package y1;

public final class v_2 {
  public static final int a = com.norrilio.chatwoot.R.string.y1_v_2_a;
}
