/**
 * Positions up to four piece sprites and four shadow sprites, one of each per battle slot, moving
 * a piece from its last step to its current step with a hop. drawCell reads both ends of the move
 * from an Actor. layoutCell turns the elapsed time into 16.16 fixed-point progress, blends the
 * levels scaled by the baseline, adds two opposite-signed hop-height terms, and asks the
 * subclass's measure for packed coordinates. updateAll attaches every slot to this layer and draws
 * each piece at rest, and clearSlots detaches all four. Subclasses supply stackStep, getBaseline
 * and measure.
 */
public abstract class PaintLayer extends SpriteGroup
{
    public InventorySlot shadows[];
    public InventorySlot pieces[] = GameLogic.newCounters( 4 );

    public PaintLayer()
    {
        this.shadows = GameController.newSlots( 4 );
    }

    public abstract int stackStep();

    public abstract int getBaseline();

    public abstract int measure( short from, short to, int ratio, int offset );

    public final boolean drawClipped( Actor player, int index, int time, int hopHeight )
    {
        // drawClipped and drawAt both use 938 as their duration.
        return this.drawRange( player, index, time, hopHeight, 938 );
    }

    public final boolean drawRange( Actor player, int index, int time, int hopHeight, int duration )
    {
        // Clamps the time to the duration and reports whether the end was reached
        boolean reached = false;
        // Example: time 1000 with duration 938 draws at 938 and returns true, while time 500 draws
        // at 500 and returns false.
        if( time >= duration )
        {
            reached = true;
            time = duration;
        }

        this.drawCell( player, index, time, hopHeight, duration );

        return reached;

    }

    public final void drawAt( Actor player, int index, int hopHeight )
    {
        this.drawWithSlot( player, index, hopHeight, 938 );
    }

    public final void drawWithSlot( Actor player, int index, int hopHeight, int duration )
    {
        int time;
        // A piece whose current step equals its last step is drawn at the end of the move;
        // otherwise it is drawn at time 0, the start.
        time = player.getCurrentStep() == player.getLastStep() ? duration : 0;
        this.drawCell( player, index, time, hopHeight, duration );
    }

    public final void drawAtDefault( Actor player, int index )
    {
        // Uses a hop height of 2.
        this.drawAt( player, index, 2 );
    }

    public final boolean drawCheck( Actor player, int index, int time )
    {
        return this.drawClipped( player, index, time, 2 );
    }

    public final void drawSimple( Actor player, int index )
    {
        this.drawAtDefault( player, index );
    }

    public final void drawCell( Actor player, int index, int time, int hopHeight, int duration )
    {
        // The move starts at the last step with levelCopy and ends at the current step with index.
        short fromStep = player.getLastStep();
        int fromLevel = player.getLevelCopy();
        short toStep = player.getCurrentStep();
        int toLevel = player.getIndex();
        this.layoutCell( index, time, fromStep, fromLevel, toStep, toLevel, hopHeight, duration );
    }

    public final void layoutCell( int index, int time, short fromStep, int fromLevel, short toStep, int toLevel, int hopHeight,
            int duration )
    {
        int baseline = GameController.counted( this.getBaseline() );
        int elapsed = GameLogic.countedInt( time << 16 );
        int ratio = GameController.divideShifted( GameLogic.countedInt( duration << 16 ), 16, elapsed );
        // Both ends of the move count as at rest; the hop offset is then applied through
        // measureOffset instead of measure.
        boolean atEnd = time == 0 || time == duration;
        // The level switches past the halfway point. With duration 938, time 469 keeps fromLevel
        // because 938 > 938 is false, and time 470 takes toLevel.
        int level = time * 2 > duration ? toLevel : fromLevel;

        GameController.bumpCounter();

        // remaining and squared are derived from ratio and feed the start-level weighting and the
        // hop curve below.
        int remaining = GameController.counted( GameLogic.subtract( ratio, GameLogic.shiftLeftBy( 1, 16 ) ) );
        int squared = GameController.counted( GameLogic.mulShift( ratio, 16, ratio ) );
        int startOffset = GameController.counted( GameLogic.mulShift( GameLogic.shiftLeftBy( fromLevel, 16 ), 16,
                baseline ) );
        int endOffset = GameController.counted( GameLogic.mulShift( GameLogic.shiftLeftBy( toLevel, 16 ), 16,
                baseline ) );
        int startPart = GameLogic.mulShift( startOffset, 16, remaining );
        int linear = GameController.counted( GameController.addCounted( GameLogic.mulShift( endOffset, 16,
                ratio ), startPart ) );

        // The two height terms use opposite signs of hopHeight, one combined with ratio and one
        // with squared, and their sum is added to the level blend.
        int lowHeight = GameController.counted( GameLogic.shiftLeftBy( -1 * hopHeight, 16 ) );
        int highHeight = GameController.counted( GameLogic.shiftLeftBy( 1 * hopHeight, 16 ) );
        int curve = GameLogic.mulShift( squared, 16, lowHeight );
        int offset = GameController.addCounted( GameController.counted( GameController.addCounted(
                GameLogic.mulShift( ratio, 16, highHeight ), curve ) ), linear );

        // measure packs x into the high half and y into the low half. The shadow uses a zero
        // offset so it follows the ground line, and y doubles as its depth.
        int measured = this.measure( fromStep, toStep, ratio, GameController.zeroFixed() );
        short x = GameLogic.highHalf( measured );
        short y = GameController.lowShort( measured );
        this.shadowAt( index ).setPosition( x, y, y );

        short endY;
        // Mid-move, x and y both come from measure with the hop offset; at either end, x is kept
        // from the shadow and y is lifted by measureOffset.
        if( !atEnd )
        {
            measured = this.measure( fromStep, toStep, ratio, offset );
            x = GameLogic.highHalf( measured );
            endY = GameController.lowShort( measured );
        }
        else
        {
            endY = (short) ( y - this.measureOffset( offset ) );
        }

        // Depth starts from the shadow's ground y plus a term scaled from the offset, so pieces
        // sort by ground position rather than raised height.
        int depth = y + GameController.shiftRight( 16,
                GameLogic.mulShift( GameLogic.countedInt( 0x5a0000 ), 16, offset ) );

        InventorySlot target;
        target = this.pieceAt( index );

        // The sprite state follows the level chosen at the halfway switch.
        target.setState( GameLogic.sameValue( level ) );
        target.setPosition( x, endY, depth );
    }

    public final short measureOffset( int offset )
    {
        // The offset is first related to the baseline and then scaled by stackStep, giving a
        // vertical pixel lift.
        offset = GameController.divideShifted( this.getBaseline(), 16, offset );
        return (short) GameController.shiftRight( 16,
                GameLogic.mulShift( GameLogic.countedInt( this.stackStep() << 16 ), 16, offset ) );
    }

    public final void setVisibleOnSquare( short step, boolean visible, BattleState battle )
    {
        // Walks every battle slot and changes both the piece and its shadow for each slot whose
        // last step equals step, so pieces sharing a square show or hide together.
        for( int slot = battle.getSlotCount() - 1; slot >= 0; --slot )
        {
            if( battle.getSlot( slot ).getLastStep() == step )
            {
                this.pieceAt( GameLogic.slotIndex( slot ) ).setVisible( visible );
                this.shadowAt( GameLogic.slotIndex( slot ) ).setVisible( visible );
            }
        }
    }

    public void updateAll()
    {
        BattleState battle = GameLogic.currentBattle();
        int maxPerTurn = battle.getMaxPerTurn();
        int count = GameLogic.currentBattle().getSlotCount();
        // First pass: attach and place every shadow before any piece is drawn.
        for( int i = count - 1; i >= 0; --i )
        {
            int slotId = GameLogic.slotIndex( i );
            InventorySlot slot;
            slot = this.shadowAt( slotId );

            slot.setOwner( this );
            slot.placeAt( slotId, maxPerTurn );
        }

        // Second pass: each piece is initialised from its Actor and drawn at rest at once, so it
        // matches the current step.
        for( int i = count - 1; i >= 0; --i )
        {
            int slotId = GameLogic.slotIndex( i );
            Actor player = battle.getSlot( slotId );
            InventorySlot slot;
            slot = this.pieceAt( slotId );

            slot.setOwner( this );
            slot.initFromSlot( player, slotId, maxPerTurn );
            this.drawAtDefault( battle.getSlot( slotId ), slotId );
        }

    }

    public void clearSlots()
    {
        // Always clears all four slots regardless of the battle's slot count, detaching each from
        // this layer before updating it.
        for( int i = 3; i >= 0; --i )
        {
            InventorySlot slot;
            slot = this.pieceAt( i );
            slot.setOwner( null );
            slot.update();

            slot = this.shadowAt( i );
            slot.setOwner( null );
            slot.update();
        }

    }

    public void paint( Painter painter )
    {
        super.paint( painter);
    }

    public final void reset()
    {
        this.clearSlots();
    }

    public final void applyCurrent( boolean visible )
    {
        BattleState battle = GameLogic.currentBattle();
        // Uses the active slot's last step, so every piece standing there changes too.
        this.setVisibleOnSquare( battle.getSlot( battle.getActiveIndex() ).getLastStep(), visible, battle );
    }

    public final InventorySlot pieceAt( int index )
    {
        return this.pieces[index];
    }

    public final InventorySlot slotC( int index )
    {
        return this.pieces[index];
    }

    public final InventorySlot shadowAt( int index )
    {
        return this.shadows[index];
    }

    public final void onChange( int prop, boolean set, Dialog value )
    {
        // Property 105 with set true writes the active piece's index into the dialog value; every
        // other property goes to the superclass.
        if( prop == 105 )
        {
            InventorySlot slot;
            if( !set )
            {
                prop = value.getValue();
                this.slotC( prop );
            }
            else
            {
                slot = this.pieceAt( GameLogic.currentBattle().getActiveIndex() );
                value.setValue( slot.index );
            }
        }
        else
        {
            super.onChange( prop, set, value );
        }
    }
}
