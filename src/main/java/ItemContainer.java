/**
 * A widget that holds other widgets (MenuList). A child attached to it reports here when it
 * hands control back: 1 means a child is active, 2 means the container takes the keys again.
 */
public interface ItemContainer {
   void onStateChanged(int state);
}
