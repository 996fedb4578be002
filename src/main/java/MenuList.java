/*
 * A selectable container widget that owns a list of child Widgets and sends input and painting to
 * them. What it does depends on mode: in mode 1, keys go to the child under the cursor; in mode 2,
 * the list handles keys itself. onSelect moves focus down by attaching the focused child with this
 * list as its container. The child hands focus back through onStateChanged, which updates this
 * list and then tells the list's own container. Soft keys ignore the mode and become command
 * strings sent to the GameScreen set through setListener.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList extends Widget implements ItemContainer {
	
	private GameScreen menuListener;
	
	public MenuList(String label, int x, int y, int width, int height) {
		name = label;
		text = label;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// This maxItems-sized array is dropped by the first addItem, which replaces it with a
		// one-element array.
		items = new Widget[maxItems];
		setSelectable(true);
		setState(2);
	}
	
	public final boolean addItem(Widget item) {
        // Once itemCount reaches maxItems, the item is refused and false is returned with the list
        // unchanged.
        if(itemCount > maxItems - 1) {
            System.out.println("Item index too large.");
            return false;
        }
        if (itemCount == 0)
            items = new Widget[itemCount + 1];
        else {
            // The array grows by exactly one slot per add, copied through a temporary array, so
            // after every add items.length equals itemCount.
            Widget tmpItems[] = new Widget[itemCount + 1];
            System.arraycopy(items, 0, tmpItems, 0, itemCount);
            items = new Widget[itemCount + 1];
            System.arraycopy(tmpItems, 0, items, 0, itemCount);
        }
        
        items[itemCount] = item;
        // Every item takes the next itemId. Only selectable items take a cursor index, so
        // nextIndex ends up counting the selectable items.
        items[itemCount].itemId = itemId++;
        
        if (items[itemCount].isSelectable()) {
        	items[itemCount].index = nextIndex;
        	nextIndex++;
        }
        itemCount++;
        return true;
    }
	
	public final void handleSelection() {
		// A result of -1 means no item matches the cursor, and each use below checks for it.
		int focusedItemIndex = indexOfCursor(selIndex);
		// When there is exactly one selectable item, the list skips its own cursor: it forces mode
		// 1 and attaches that item at once.
		if (nextIndex == 1) {
			mode = 1;
			if (focusedItemIndex > -1) {
				Widget entry = items[focusedItemIndex];
				ItemContainer container = this;
				entry.container = container;
				entry.setState(2);
			}
		}
		switch (mode) {
		case 0: 
			break;
			
		case 1: 
			if (focusedItemIndex > -1) {
				items[focusedItemIndex].activate();
			}
			break;
			
		case 2: 
			activate();
			break;
		}
	}
	
	protected final void attach(ItemContainer container) {
		this.container = container;
		setState(2);
	}
	
	public final void onStateChanged(int state) {
		setState(state);
		// The list takes whatever state the child reported, but always passes state 2 upward.
		if (container != null) container.onStateChanged(2);
	}
	
	public final void setListener(GameScreen menuListener) {
		this.menuListener = menuListener;
	}

	public final void handleInput(int keyCode) {
        // Keys 32 and 64 are soft keys, forwarded as command plus LSOFT or RSOFT whatever the
        // mode.
        if (keyCode == 32) {
			menuListener.handleCommand(new StringBuffer().append(command).
							append("LSOFT").toString());
            return;
        }

        if (keyCode == 64) {
			menuListener.handleCommand(new StringBuffer().append(command).
					append("RSOFT").toString());
            return;
        }
        
        switch (mode) {
        case 0: 
            return;
            
        case 1: 
            int focusedItemIndex = indexOfCursor(selIndex);
            if(focusedItemIndex > -1)
                items[focusedItemIndex].handleKey(keyCode);
            break;
            
        case 2: 
            handleKey(keyCode);
            break;
        }
    }
    
    protected final void onSelect() {
    	// With no selectable items there is nothing to enter, so the list only reports state 2 to
    	// its container.
    	if (nextIndex < 1) {
    		if (container != null) container.onStateChanged(2);
            return;
        }
        int focusedItemIndex = indexOfCursor(selIndex);
        if (focusedItemIndex == -1)  return;
        // Reports state 1 upward and then attaches the child. The child's attach sets its own
        // state 2, and when it exits it calls onStateChanged on this list.
        if (container != null) container.onStateChanged(1);
        returnToParent();
        items[focusedItemIndex].attach(this);
    }

	public final void paint(Graphics g, int i, int j) {
		super.paintBackground(g, i, j);
		// Children are placed relative to the list's origin plus the offset given by the parent.
		for (int idx = 0; idx < itemCount; idx++)
			items[idx].paint(g, x + i, y + j);

			int focusedItemIndex;
			// The focused item is painted a second time after the loop, so it lands on top of any
			// neighbour that overlaps it.
			if ((focusedItemIndex = indexOfCursor(selIndex)) != -1) {
				items[focusedItemIndex].paint(g, x + i, y + j);
			}
		super.paintOverlay(g, i, j);
	}
}
