public final class LevelScreen2 extends BaseLevelScreen
{
	public Ticker stars;

	public Toggle panel;

	public int selectedIndex;

	public LevelItem[] items;

	public int itemCount;

	private static LevelItem[] makeItems(int c)
	{
		return new LevelItem[c];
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

	/**
	 * Builds one item per product from parallel slot blocks starting at 11, 15, 19, 23 and 28,
	 * then keeps only the items the store lists.
	 */
	private void loadItems()
	{
		State state = this.state;
		selectedIndex = -1;
		int n = state.getInt(10);
		this.items = makeItems(n);
		this.itemCount = n;
		CharString empty = new CharString(0);
		for ( int i = 0; i < n; i++ )
		{
			CharString sku = Tools.scaleRecordBits(state.getSlot(11 + i));
			CharString tag = Tools.scaleRecordBits(state.getSlot(15 + i));
			CharString rating = Tools.scaleRecordBits(state.getSlot(19 + i));
			Painter picture = Tools.getCard(state.getSlot(28 + i)).painter;
			CharString description = Tools.scaleRecordBits(state.getSlot(23 + i));
			this.items[i] = new LevelItem(sku, rating, description, empty, tag, picture);
		}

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

	/**
	 * Reorders the items into the store's product order and drops those the store does not list.
	 * selectedIndex ends up as the new position of the item loaded third. This reads items[2], so
	 * it needs at least three loaded items.
	 */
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
				if ( found.sku.contentEquals(this.items[2].sku) )
					this.selectedIndex = j;
				newItems[j++] = found;
			}
		}
		// Items left out of newItems are nulled in the old array before it is released.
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
		State state = this.state;
		if ( index == this.selectedIndex )
		{
			Badge badge = Tools.getBadge(state, 28 + this.selectedIndex);
			Painter source;
			switch ( Device.getKind() )
			{
			case 9:
				source = Tools.loadPainter(state.getSlot(34));
				break;
			case 12:
				source = Tools.loadPainter(state.getSlot(36));
				break;
			case 14:
				source = Tools.loadPainter(state.getSlot(33));
				break;
			case 19:
				source = Tools.loadPainter(state.getSlot(35));
				break;
			default:
				source = Tools.loadPainter(state.getSlot(32));
			}
			badge.setPainter(source);
		}
		this.updateSlot(item);
		Util.getCell(state, 9).setText(new CharString(item.info, 0));
		ListMenu list = Util.getListMenu(state, 4);
		ToggleControl soundBtn = Tools.getToggle(state, 5);
		ToggleControl musicBtn = Tools.getToggle(state, 6);
		PurchaseManager manager = AppHost.getStore();
		if ( soundBtn.attached )
			Tools.removeAt(list, 0);
		if ( musicBtn.attached )
			Tools.removeAt(list, 0);
		// Each button's state holds the store's result, so onKey can match a key against it. The
		// buttons are detached first so they never appear twice in the list.
		int purchaseType = manager.addProduct(item.sku);
		soundBtn.state = (short) (byte) purchaseType;
		int m = 0;
		if ( purchaseType != 0 )
		{
			m++;
			Util.attachToList(list, soundBtn, 0);
		}
		int canBuy = manager.canBuy(item.sku);
		musicBtn.state = (short) (byte) canBuy;
		if ( canBuy != 0 )
			Util.attachToList(list, musicBtn, m);
		if ( list.getCount() > 0 )
		{
			list.selectIndex(0, false);
			list.getItem(0).setHovered(true);
			if ( list.getCount() > 1 )
				list.getItem(1).setHovered(false);
			list.updateFocus();
			this.highlight.moveTo((Sprite) list.getItem(0));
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
		this.stars.setSpeed(1, 1, 46, 1500, 42);
		Toggle panel = this.panel;
		panel.configure(false, false, (short) 42, (short) 42);
		panel.enabled = true;
		panel.setPosition((short) 289, (short) 56);
		SpriteGroup holder = Util.getGroup(this.state, 8);
		Tools.attachGroup(holder, panel);
		panel.setHolder(holder);
	}

	private void teardownPanel()
	{
		this.stars.setTarget(null);
		Toggle pl = this.panel;
		if ( this.state != null )
			Tools.detachGroup(pl, Util.getGroup(this.state, 8));
		pl.setHolder((SpriteGroup) null);
	}

	private void updateSlot(LevelItem data)
	{
		this.stars.setTarget(null);
		Util.getCell(this.state, 7).setText(new CharString(data.caption, 0));
		this.stars.setTarget(this.panel);
	}

	public short getKind()
	{
		return 541;
	}

	public short getTheme()
	{
		return 70;
	}

	public void refresh()
	{
		super.refresh();
		this.setupPanel();
		ListMenu list = this.menu;
		LevelItem[] items = this.items;
		int n = this.itemCount;
		int count = list.getCount();
		// Rows beyond n are removed from the end. lim counts the removals so each one takes the
		// current last row.
		int gap = Tools.clampCount(n, count);
		int lim = 0;
		for ( int i = 0; i < gap; i++ )
		{
			if ( i < n )
			{
				LevelItem data = items[i];
				((Badge) list.getItem(i).getChild(0)).setPainter(data.picture);
			}
			else
			{
				Tools.removeAt(list, count - lim - 1);
				lim++;
			}
		}
		list.setCount(n);
		Util.resetList(Util.getListMenu(this.state, 4), 0, 0, false);
		list.selectIndex(this.focusIndex, false);
	}

	public LevelScreen2(int j, int k)
	{
		super(j, k, Tools.loadPainter(-32), false);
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
			int selected = this.menu.selected;
			if ( selected != -1 )
			{
				ToggleControl item = this.menu.getItem(selected);
				if ( label == item )
					this.selectItem(selected);
			}
		}
		return result;
	}

	public boolean onKey(int key)
	{
		boolean flag = false;
		ToggleControl soundBtn = Tools.getToggle(this.state, 5);
		ToggleControl musicBtn = Tools.getToggle(this.state, 6);
		// Key -61 or a key matching either button's state buys the product of the selected row.
		if ( key != 0 && ( key == -61 || key == soundBtn.state || key == musicBtn.state ) )
		{
			PurchaseManager manager = AppHost.getStore();
			manager.buy(this.items[this.menu.selected].sku);
			ListMenu list = Util.getListMenu(this.state, 4);
			AppHost.getTimer().reset();
			if ( list.getCount() > 0 )
				flag = super.onKey((list.getItem(list.selected)).state);
		}
		else
			flag = super.onKey(key);
		return flag;
	}

	public boolean isFinished()
	{
		return super.isFinished();
	}

	/**
	 * Entering releases the items and panel, and exiting reloads them. That is the reverse of the
	 * names, so keep the order as written.
	 */
	public void onEnter()
	{
		this.clearItems();
		this.teardownPanel();
		super.onEnter();
	}

	public void onExit()
	{
		this.loadItems();
		super.onExit();
	}
}
