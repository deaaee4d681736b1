/**
 * A store menu screen. load reads item data from numbered content slots, and filterItems then
 * keeps only the items whose sku is in the store's product list, in the store's order. refresh
 * puts each kept item's picture into a menu row and removes the extra rows. When a row reports
 * hover (kind -127, code 1), selectItem updates the caption and info labels and shows up to two
 * buttons, depending on checkProduct and checkBuy. applyEffect records the selected sku with the
 * store before passing on the chosen button's state. load must run before refresh, because refresh
 * reads items and itemCount.
 */
public final class LevelScreen2 extends MenuBase
{
	/**
	 * Pointed at panel while it is shown, and detached around label changes in updateSlot and on
	 * teardown.
	 */
	public Ticker stars;

	public Toggle panel;

	/**
	 * Position in the filtered list of the item originally loaded at index 2, or -1 if the store
	 * dropped that item.
	 */
	public int selectedIndex;

	public LevelItem[] items;

	public int itemCount;

	private static LevelItem[] makeItems(int count)
	{
		return new LevelItem[count];
	}

	private void clearItems()
	{
		if ( items != null )
		{
			for ( int i = 0; i < itemCount; i++ )
			{
				items[i] = null;
			}
		}
		items = null;
		itemCount = 0;
	}

	private void loadItems()
	{
		GameState state = this.content;
		selectedIndex = -1;
		// Slot layout: the count is at slot 10, and for item i the sku is at 11 + i, tag at 15 +
		// i, rating at 19 + i, description at 23 + i and picture at 28 + i.
		int n = state.getInt(10);
		this.items = makeItems(n);
		this.itemCount = n;
		CharString empty = new CharString(0);
		for ( int i = 0; i < n; i++ )
		{
			CharString sku = GameController.asString(state.getSlot(11 + i));
			CharString tag = GameController.asString(state.getSlot(15 + i));
			CharString rating = GameController.asString(state.getSlot(19 + i));
			Painter picture = ((Picture) state.getSlot(28 + i)).image;
			CharString description = GameController.asString(state.getSlot(23 + i));
			this.items[i] = new LevelItem(sku, rating, description, empty, tag, picture);
		}

		// Filtering replaces items, so it must run after all LevelItems are built.
		this.filterItems();
	}

	private LevelItem findMatch(LevelItem[] items, int n, CharString sku)
	{
		for ( int i = 0; i < n; i++ )
		{
			LevelItem item = items[i];
			if ( item != null && item.sku.contentEquals(sku) )
				return item;
		}
		return null;
	}

	private void filterItems()
	{
		PurchaseManager manager = AppHost.getStore();
		CharString[] skus = manager.products;
		int n = manager.total;
		LevelItem[] newItems = makeItems(this.itemCount);
		int j = 0;
		for ( int i = 0; i < n; i++ )
		{
			LevelItem found = this.findMatch(this.items, this.itemCount, skus[i]);
			if ( found != null )
			{
				// Compares with the item loaded at index 2 to find where it lands after filtering.
				if ( found.sku.contentEquals(this.items[2].sku) )
					this.selectedIndex = j;
				newItems[j++] = found;
			}
		}
		// Items the store did not list are dropped. newItems keeps the old array size, but only
		// its first j entries are filled.
		for ( int i = 0; i < this.itemCount; i++ )
		{
			if ( this.findMatch(newItems, this.itemCount, this.items[i].sku) == null )
			{
				this.items[i] = null;
			}
		}
		this.items = null;
		this.items = newItems;
		this.itemCount = j;
	}

	private void selectItem(int index)
	{
		LevelItem item = this.items[index];
		GameState state = this.content;
		if ( index == this.selectedIndex )
		{
			// The badge slot is 28 plus the filtered index. Language codes 9, 12, 14 and 19 pick
			// image slots 34, 36, 33 and 35, and any other code picks 32.
			Picture badge = (Picture) state.getSlot(28 + this.selectedIndex);
			Painter source;
			switch ( Counter.getLanguage() )
			{
			case 9:
				source = GameController.asPainter(state.getSlot(34));
				break;
			case 12:
				source = GameController.asPainter(state.getSlot(36));
				break;
			case 14:
				source = GameController.asPainter(state.getSlot(33));
				break;
			case 19:
				source = GameController.asPainter(state.getSlot(35));
				break;
			default:
				source = GameController.asPainter(state.getSlot(32));
			}
			badge.setImage(source);
		}
		this.updateSlot(item);
		GameLogic.labelAt(state, 9).setText(new CharString(item.info, 0));
		ListView list = GameLogic.listAt(state, 4);
		ToggleControl soundBtn = GameController.readToggle(state, 5);
		ToggleControl musicBtn = GameController.readToggle(state, 6);
		PurchaseManager manager = AppHost.getStore();
		// A button is in the list while it is shown (removeItem hides it, insertItem shows it).
		if ( soundBtn.visible )
			GameController.removeItem(list, 0);
		if ( musicBtn.visible )
			GameController.removeItem(list, 0);
		int purchaseType = manager.checkProduct(item.sku);
		// The cast through byte keeps only the low 8 bits, sign-extended, so 200 is stored as -56,
		// and applyEffect compares keys against this stored value.
		soundBtn.state = (short) (byte) purchaseType;
		int m = 0;
		if ( purchaseType != 0 )
		{
			m++;
			GameLogic.insertItem(list, soundBtn, 0);
		}
		int canBuy = manager.checkBuy(item.sku);
		musicBtn.state = (short) (byte) canBuy;
		if ( canBuy != 0 )
			GameLogic.insertItem(list, musicBtn, m);
		// The first row is selected and hovered and the second is unhovered. When neither button
		// is shown, the highlight and footer are hidden.
		if ( list.size() > 0 )
		{
			list.setSelection(0, false);
			list.itemAt(0).setHovered(true);
			if ( list.size() > 1 )
				list.itemAt(1).setHovered(false);
			list.updateFocus();
			this.placeHighlight(list.itemAt(0));
			this.highlight.setVisible(true);
			this.footer.setShown(true);
		}
		else
		{
			this.highlight.setVisible(false);
			this.footer.setShown(false);
		}
	}

	private void setupPanel()
	{
		this.stars.configure(1, 1, 46, 1500, 42);
		Toggle panel = this.panel;
		panel.configure(false, false, (short) 42, (short) 42);
		panel.fitToHolder = true;
		panel.setPosition((short) 289, (short) 56);
		SpriteGroup holder = GameLogic.containerAt(this.content, 8);
		// Moves the children of container 8 into panel and makes that container its holder.
		// teardownPanel moves them back, so the two calls must stay paired.
		GameController.moveChildren(holder, panel);
		panel.setHolder(holder);
	}

	private void teardownPanel()
	{
		this.stars.setTarget(null);
		Toggle panel = this.panel;
		if ( this.content != null )
			GameController.moveChildren(panel, GameLogic.containerAt(this.content, 8));
		panel.setHolder((SpriteGroup) null);
	}

	private void updateSlot(LevelItem item)
	{
		this.stars.setTarget(null);
		GameLogic.labelAt(this.content, 7).setText(new CharString(item.caption, 0));
		this.stars.setTarget(this.panel);
	}

	public short highlightWidth()
	{
		return 541;
	}

	public short highlightHeight()
	{
		return 70;
	}

	public void refresh()
	{
		super.refresh();
		this.setupPanel();
		ListView list = this.menuList;
		LevelItem[] items = this.items;
		int n = this.itemCount;
		int count = list.size();
		// Rows beyond n are removed from the end. removed counts the removals so each one takes the
		// current last row.
		int rows = GameController.maxOf(n, count);
		int removed = 0;
		for ( int i = 0; i < rows; i++ )
		{
			if ( i < n )
			{
				LevelItem item = items[i];
				((Picture) list.itemAt(i).childAtIndex(0)).setImage(item.picture);
			}
			else
			{
				// Rows past n are removed from the end. For example, with n 2 and count 4, i 2
				// removes row 3 and i 3 removes row 2.
				GameController.removeItem(list, count - removed - 1);
				removed++;
			}
		}
		list.setCount(n);
		// Resets list 4 to its first entry, then restores the menu to savedIndex.
		GameLogic.selectInList(GameLogic.listAt(this.content, 4), 0, 0, false);
		list.setSelection(this.savedIndex, false);
	}

	public LevelScreen2(int type, int key)
	{
		super(type, key, GameLogic.countedInt(-32), false);
		this.items = null;
		this.stars = new Ticker();
		this.panel = new Toggle();
		this.setController(new Controller());
	}

	public boolean onMessage(Sprite label, int kind, int code)
	{
		boolean result = super.onMessage(label, kind, code);
		if ( kind == -127 && code == 1 )
		{
			int selected = this.menuList.selected;
			if ( selected != -1 )
			{
				ToggleControl item = this.menuList.itemAt(selected);
				if ( label == item )
					this.selectItem(selected);
			}
		}
		return result;
	}

	public boolean applyEffect(int key)
	{
		boolean flag = false;
		ToggleControl soundBtn = GameController.readToggle(this.content, 5);
		ToggleControl musicBtn = GameController.readToggle(this.content, 6);
		// Key 0 never triggers a purchase. Key -61, or a key equal to either button's stored
		// state, does.
		if ( key != 0 && ( key == -61 || key == soundBtn.state || key == musicBtn.state ) )
		{
			PurchaseManager manager = AppHost.getStore();
			manager.addProduct(this.items[this.menuList.selected].sku);
			ListView list = GameLogic.listAt(this.content, 4);
			// the music controller (kind 5) stops its player before the link is opened
			AppHost.getSoundController().resetPlayer();
			if ( list.size() > 0 )
				flag = super.applyEffect((list.itemAt(list.selected)).state);
		}
		else
			flag = super.applyEffect(key);
		return flag;
	}

	public boolean canClose()
	{
		return super.canClose();
	}

	/**
	 * Unloading releases the items and panel, and loading reads them again before the screen is
	 * refreshed.
	 */
	public void unload()
	{
		this.clearItems();
		this.teardownPanel();
		super.unload();
	}

	public void load()
	{
		this.loadItems();
		super.load();
	}
}
