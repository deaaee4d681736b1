public abstract class PaintLayer extends SpriteGroup
{
    public InventorySlot slotsA[];
    public InventorySlot slotsB[] = GameLogic.newCounters( 4 );

    public PaintLayer()
    {
        this.slotsA = GameController.newSlots( 4 );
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
        int baseline = GameController.counted( this.getBaseline() );
        int position = GameLogic.wrapInt( arg2 << 16 );
        int ratio = GameController.divideShifted( GameLogic.wrapInt( arg8 << 16 ), 16, position );
        boolean at = arg2 == 0 || arg2 == arg8;
        int slot = arg2 * 2 > arg8 ? arg6 : arg4;

        GameController.bumpCounter();

        int step = GameController.counted( GameLogic.scaleB( ratio, GameLogic.shiftedClamp( 1, 16 ) ) );
        int squared = GameController.counted( GameLogic.combineBits( ratio, 16, ratio ) );
        int startOffset = GameController.counted( GameLogic.combineBits( GameLogic.shiftedClamp( arg4, 16 ), 16,
                baseline ) );
        int endOffset = GameController.counted( GameLogic.combineBits( GameLogic.shiftedClamp( arg6, 16 ), 16,
                baseline ) );
        int startPart = GameLogic.combineBits( startOffset, 16, step );
        int linear = GameController.counted( GameController.addViaLogic( GameLogic.combineBits( endOffset, 16,
                ratio ), startPart ) );

        int lowHeight = GameController.counted( GameLogic.shiftedClamp( -1 * arg7, 16 ) );
        int highHeight = GameController.counted( GameLogic.shiftedClamp( 1 * arg7, 16 ) );
        int curve = GameLogic.combineBits( squared, 16, lowHeight );
        int offset = GameController.addViaLogic( GameController.counted( GameController.addViaLogic(
                GameLogic.combineBits( ratio, 16, highHeight ), curve ) ), linear );

        int measured = this.measure( arg3, arg5, ratio, GameController.zeroFixed() );
        short x = GameLogic.highHalf( measured );
        short y = GameController.lowShort( measured );
        this.slotA( arg1 ).setPosition( x, y, y );

        short endY;
        if( !at )
        {
            measured = this.measure( arg3, arg5, ratio, offset );
            x = GameLogic.highHalf( measured );
            endY = GameController.lowShort( measured );
        }
        else
        {
            endY = (short) ( y - this.measureOffset( offset ) );
        }

        int height = y + GameController.shiftRight( 16,
                GameLogic.combineBits( GameLogic.wrapInt( 0x5a0000 ), 16, offset ) );

        InventorySlot target;
        target = this.slotB( arg1 );

        target.setState( GameLogic.sameValue( slot ) );
        target.setPosition( x, endY, height );
    }

    public final short measureOffset( int arg3 )
    {
        arg3 = GameController.divideShifted( this.getBaseline(), 16, arg3 );
        return (short) GameController.shiftRight( 16,
                GameLogic.combineBits( GameLogic.wrapInt( this.computeWidth() << 16 ), 16, arg3 ) );
    }

    public final void setVisibleByType( short arg4, boolean arg5, BattleState arg6 )
    {
        for( int slot = arg6.getSlotCount() - 1; slot >= 0; --slot )
        {
            if( arg6.getSlot( slot ).getLastStep() == arg4 )
            {
                this.slotB( GameLogic.slotIndex( slot ) ).setVisible( arg5 );
                this.slotA( GameLogic.slotIndex( slot ) ).setVisible( arg5 );
            }
        }
    }

    public void updateAll()
    {
        BattleState battle = GameLogic.currentBattle();
        int maxPerTurn = battle.getMaxPerTurn();
        int count = GameLogic.currentBattle().getSlotCount();
        for( int i = count - 1; i >= 0; --i )
        {
            int slotId = GameLogic.slotIndex( i );
            InventorySlot slot;
            slot = this.slotA( slotId );

            slot.setOwner( this );
            slot.placeAt( slotId, maxPerTurn );
        }

        for( int i = count - 1; i >= 0; --i )
        {
            int slotId = GameLogic.slotIndex( i );
            Actor slot2 = battle.getSlot( slotId );
            InventorySlot slot;
            slot = this.slotB( slotId );

            slot.setOwner( this );
            slot.initFromSlot( slot2, slotId, maxPerTurn );
            this.drawAtDefault( battle.getSlot( slotId ), slotId );
        }

    }

    public void clearSlots()
    {
        for( int i = 3; i >= 0; --i )
        {
            InventorySlot slot;
            slot = this.slotB( i );
            slot.setOwner( null );
            slot.update();

            slot = this.slotA( i );
            slot.setOwner( null );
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
        BattleState battle = GameLogic.currentBattle();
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

    public final void onChange( int arg4, boolean arg5, Dialog arg6 )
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
                slot = this.slotB( GameLogic.currentBattle().getActiveIndex() );
                arg6.setValue( slot.index );
            }
        }
        else
        {
            super.onChange( arg4, arg5, arg6 );
        }
    }
}
