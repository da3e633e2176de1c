/*
 * Maps mode labels to levels: clouds give Off 0, Fast 1, Fancy 2; toggles give Off 0, On 1; any
 * other label or null gives -1.
 */
package neutron.core.features.renderdetails;

public final class DetailMode {
  private DetailMode() {}

  public static int cloud(String mode) {
    if ("Off".equals(mode)) return 0;
    if ("Fast".equals(mode)) return 1;
    if ("Fancy".equals(mode)) return 2;
    return -1;
  }

  public static int toggle(String mode) {
    if ("Off".equals(mode)) return 0;
    if ("On".equals(mode)) return 1;
    return -1;
  }
}
