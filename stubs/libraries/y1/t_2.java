/*
 * Stand-in for a hidden drawable resource class: a points at a placeholder drawable, as the real
 * drawable is hidden.
 */
package y1;

public final class t_2 {
  public static final int a = com.norrilio.chatwoot.R.drawable.y1_t_2_a;
}
