public abstract class PaintLayer extends SpriteGroup
{
    public InventorySlot slotsA[];
    public InventorySlot slotsB[] = GameLogic.newSlotArray( 4 );

    public PaintLayer()
    {
        this.slotsA = GameController.newSlotArray( 4 );
    }

    public abstract int computeWidth();

    public abstract int getBaseline();

    public abstract int measure( short arg1, short arg2, int arg3, int arg4 );

    public final boolean drawClipped( Actor arg1, int arg2, int arg3, int arg4 )
    {
        return this.drawRange( arg1, arg2, arg3, arg4, 0x3aa );
    }

    public final boolean drawRange( Actor arg1, int arg2, int arg3, int arg4, int arg5 )
    {
        // Clamps the step to the last one and reports whether it was reached
        boolean c = false;
        if( arg3 >= arg5 )
        {
            c = true;
            arg3 = arg5;
        }

        this.drawCell( arg1, arg2, arg3, arg4, arg5 );

        return c;

    }

    public final void drawAt( Actor arg1, int arg2, int arg3 )
    {
        this.drawWithSlot( arg1, arg2, arg3, 0x3aa );
    }

    public final void drawWithSlot( Actor arg1, int arg2, int arg3, int arg4 )
    {
        int slot;
        slot = arg1.getCurrentStep() == arg1.getLastStep() ? arg4 : 0;
        this.drawCell( arg1, arg2, slot, arg3, arg4 );
    }

    public final void drawAtDefault( Actor arg1, int arg2 )
    {
        this.drawAt( arg1, arg2, 2 );
    }

    public final boolean drawCheck( Actor arg1, int arg2, int arg3 )
    {
        return this.drawClipped( arg1, arg2, arg3, 2 );
    }

    public final void drawSimple( Actor arg1, int arg2 )
    {
        this.drawAtDefault( arg1, arg2 );
    }

    public final void drawCell( Actor arg1, int arg2, int arg3, int arg4, int arg5 )
    {
        short slot = arg1.getLastStep();
        int levelCopy = arg1.getLevelCopy();
        short currentStep = arg1.getCurrentStep();
        int index = arg1.getIndex();
        this.layoutCell( arg2, arg3, slot, levelCopy, currentStep, index, arg4, arg5 );
    }

    public final void layoutCell( int arg1, int arg2, short arg3, int arg4, short arg5, int arg6, int arg7,
            int arg8 )
    {
        int baseline = GameController.identity4( this.getBaseline() );
        int position = GameLogic.toFixed( arg2 << 16 );
        int ratio = GameController.scaleFixed( GameLogic.toFixed( arg8 << 16 ), 16, position );
        boolean at = arg2 == 0 || arg2 == arg8;
        int slot = arg2 * 2 > arg8 ? arg6 : arg4;

        GameController.flushCache();

        int step = GameController.identity4( GameLogic.addFixed( ratio, GameLogic.shiftFixed( 1, 16 ) ) );
        int squared = GameController.identity4( GameLogic.blendFixed( ratio, 16, ratio ) );
        int startOffset = GameController.identity4( GameLogic.blendFixed( GameLogic.shiftFixed( arg4, 16 ), 16,
                baseline ) );
        int endOffset = GameController.identity4( GameLogic.blendFixed( GameLogic.shiftFixed( arg6, 16 ), 16,
                baseline ) );
        int startPart = GameLogic.blendFixed( startOffset, 16, step );
        int linear = GameController.identity4( GameController.combine( GameLogic.blendFixed( endOffset, 16,
                ratio ), startPart ) );

        int lowHeight = GameController.identity4( GameLogic.shiftFixed( -1 * arg7, 16 ) );
        int highHeight = GameController.identity4( GameLogic.shiftFixed( 1 * arg7, 16 ) );
        int curve = GameLogic.blendFixed( squared, 16, lowHeight );
        int offset = GameController.combine( GameController.identity4( GameController.combine(
                GameLogic.blendFixed( ratio, 16, highHeight ), curve ) ), linear );

        int measured = this.measure( arg3, arg5, ratio, GameController.getOffsetScale() );
        short x = GameLogic.toShortX( measured );
        short y = GameController.toUnsignedShort( measured );
        this.slotA( arg1 ).placeSlot( x, y, y );

        short endY;
        if( !at )
        {
            measured = this.measure( arg3, arg5, ratio, offset );
            x = GameLogic.toShortX( measured );
            endY = GameController.toUnsignedShort( measured );
        }
        else
        {
            endY = (short) ( y - this.measureOffset( offset ) );
        }

        int height = y + GameController.shiftRight( 16,
                GameLogic.blendFixed( GameLogic.toFixed( 0x5a0000 ), 16, offset ) );

        InventorySlot target;
        target = this.slotB( arg1 );

        target.setState( GameLogic.toLevel( slot ) );
        target.placeSlot( x, endY, height );
    }

    public final short measureOffset( int arg3 )
    {
        arg3 = GameController.scaleFixed( this.getBaseline(), 16, arg3 );
        return (short) GameController.shiftRight( 16,
                GameLogic.blendFixed( GameLogic.toFixed( this.computeWidth() << 16 ), 16, arg3 ) );
    }

    public final void setVisibleByType( short arg4, boolean arg5, BattleState arg6 )
    {
        for( int slot = arg6.getSlotCount() - 1; slot >= 0; --slot )
        {
            if( arg6.getSlot( slot ).getLastStep() == arg4 )
            {
                this.slotB( GameLogic.slotIdAt( slot ) ).setVisible( arg5 );
                this.slotA( GameLogic.slotIdAt( slot ) ).setVisible( arg5 );
            }
        }
    }

    public void updateAll()
    {
        BattleState battle = GameLogic.getBattleState();
        int maxPerTurn = battle.getMaxPerTurn();
        int count = GameLogic.getBattleState().getSlotCount();
        for( int i = count - 1; i >= 0; --i )
        {
            int slotId = GameLogic.slotIdAt( i );
            InventorySlot slot;
            slot = this.slotA( slotId );

            slot.attach( this );
            slot.placeAt( slotId, maxPerTurn );
        }

        for( int i = count - 1; i >= 0; --i )
        {
            int slotId = GameLogic.slotIdAt( i );
            Actor slot2 = battle.getSlot( slotId );
            InventorySlot slot;
            slot = this.slotB( slotId );

            slot.attach( this );
            slot.initFromSlotAt( slot2, slotId, maxPerTurn );
            this.drawAtDefault( battle.getSlot( slotId ), slotId );
        }

    }

    public void clearSlots()
    {
        for( int i = 3; i >= 0; --i )
        {
            InventorySlot slot;
            slot = this.slotB( i );
            slot.attach( null );
            slot.update();

            slot = this.slotA( i );
            slot.attach( null );
            slot.update();
        }

    }

    public void paint( Painter arg4 )
    {
        super.paint( arg4);
    }

    public final void reset()
    {
        this.clearSlots();
    }

    public final void applyCurrent( boolean arg5 )
    {
        BattleState battle = GameLogic.getBattleState();
        this.setVisibleByType( battle.getSlot( battle.getActiveIndex() ).getLastStep(), arg5, battle );
    }

    public final InventorySlot slotB( int arg4 )
    {
        return this.slotsB[arg4];
    }

    public final InventorySlot slotC( int arg4 )
    {
        return this.slotsB[arg4];
    }

    public final InventorySlot slotA( int arg4 )
    {
        return this.slotsA[arg4];
    }

    public final void handleEvent( int arg4, boolean arg5, Dialog arg6 )
    {
        if( arg4 == 105 )
        {
            InventorySlot slot;
            if( !arg5 )
            {
                arg4 = arg6.getValue();
                this.slotC( arg4 );
            }
            else
            {
                slot = this.slotB( GameLogic.getBattleState().getActiveIndex() );
                arg6.setValue( slot.value );
            }
        }
        else
        {
            super.handleEvent( arg4, arg5, arg6 );
        }
    }
}
