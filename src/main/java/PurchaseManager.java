/**
 * Keeps a purchase mode from 0 to 3 and decides whether a product or category can be bought, using
 * the app properties MG_PRODUCTS, MG_BUYURI_ and MG_CATURI_ plus a comma-separated category list
 * read from the store stream. Entering a nonzero mode loads products and categories lazily, then
 * falls back to mode 0 when no category equals any of the first total products. checkProduct and
 * checkBuy return 0 or a negative status code. openStore must run before a nonzero mode is
 * applied, because loadCategories reads this.store.stream.
 */
public final class PurchaseManager
{
    public int mode;
    public int total;
    public CharString scratch;
    public CharString categories[];
    public int catMode;
    public int likeMode;
    public CharString products[];
    public int categoryCount;
    public int productCount;
    public StreamSlot store;

    public PurchaseManager()
    {
        this.products = null;
        this.categories = null;
        this.mode = 0;
        this.scratch = new CharString( 0 );
    }

    public static boolean isSupported()
    {
        GameController.getAudioManager();
        return GameLogic.isSupported();
    }

    public final void setMode( int arg4 )
    {
        // Values outside 0 to 3, or equal to the current mode, are ignored, so setMode(5) or a
        // repeated setMode(2) does nothing.
        if( ( arg4 == 0 || arg4 == 1 || arg4 == 2 || arg4 == 3 ) && this.mode != arg4 )
        {
            this.applyMode( arg4 );
        }
    }

    private boolean isPurchaseMode()
    {
        // Only modes 2 and 3 allow purchases; mode 1 is active but cannot buy.
        return PurchaseManager.alwaysTrue() && ( this.mode == 2 || this.mode == 3 );
    }

    private static boolean alwaysTrue()
    {
        return true;
    }

    public final void refreshMode()
    {
        // Re-applies the mode held by AppHost.getStore(), the catalog instance, rerunning the lazy
        // load and the match check on this instance.
        this.applyMode( AppHost.getStore().getPurchaseMode() );
    }

    public final int getPurchaseMode()
    {
        return this.mode;
    }

    public final boolean isActive()
    {
        return this.mode != 0;
    }

    public final void openStore()
    {
        this.store = GameController.loadStream( 0x4002 );
    }

    public final int checkProduct( CharString arg4 )
    {
        int status = 0;

        if( this.isActive() && this.isPurchaseMode() && this.canBuy( arg4 ) )
        {
            // Returns 0 unless the manager is active, in mode 2 or 3, and the product has a buy
            // URI with likeMode not 2. It then returns -47 when supported and -49 otherwise.
            status = isSupported() ? -47 : -49;
        }

        return status;
    }

    public final int checkBuy( CharString arg4 )
    {
        int status = 0;

        if( this.isActive() )
        {
            // When active without a purchasable category, mode 2 returns 0 and any other mode
            // returns -43; for example, mode 1 always gives -43.
            if( !this.isPurchaseMode() || !this.canCat( arg4 ) )
            {
                if( this.mode == 2 )
                {
                    status = 0;
                }
                else
                {
                    status = -43;
                }
            }
            else
            {
                // Returns -48 when supported and -50 otherwise.
                status = isSupported() ? -48 : -50;
            }
        }

        return status;
    }

    private boolean canCat( CharString arg0 )
    {
        // Needs a MG_CATURI_ property for the category, and catMode, which setBuyMode sets, must
        // not be 2.
        return PurchaseManager.isNonEmpty( GameLogic.appProperty( PurchaseManager.catUri( arg0 ) ) )
                && this.catMode != 2;
    }

    private boolean canBuy( CharString arg1 )
    {
        // Needs a MG_BUYURI_ property for the product, and likeMode, which setCatMode sets, must
        // not be 2.
        return PurchaseManager.isNonEmpty( GameLogic.appProperty( PurchaseManager.buyUri( arg1 ) ) )
                && this.likeMode != 2;
    }

    public final void setCatMode( int arg1 )
    {
        // Only 0, 1 or 2 are accepted; the value goes to likeMode.
        if( arg1 == 0 || arg1 == 1 || arg1 == 2 )
        {
            this.likeMode = arg1;
        }
    }

    public final void setBuyMode( int arg1 )
    {
        // Only 0, 1 or 2 are accepted; the value goes to catMode.
        if( arg1 == 0 || arg1 == 1 || arg1 == 2 )
        {
            this.catMode = arg1;
        }
    }

    public final void addProduct( CharString arg1 )
    {
        // Only the scratch buffer changes; products and total are not touched.
        this.scratch.trimmedCopy( arg1 );
    }

    public final boolean hasStore()
    {
        return GameController.isReady( this.store );
    }

    public static CharString catUri( CharString arg1 )
    {
        return GameController.fromJavaString( "MG_CATURI_" ).concatOther( arg1 );
    }

    public static CharString buyUri( CharString arg1 )
    {
        return GameController.fromJavaString( "MG_BUYURI_" ).concatOther( arg1 );
    }

    private void applyMode( int arg5 )
    {
        this.mode = arg5;

        // Lists are loaded only while null, so re-entering a mode reuses them.
        if( this.isActive() )
        {
            if( this.products == null )
            {
                this.loadProducts();
            }

            if( this.categories == null )
            {
                this.loadCategories();
            }

            // A nonzero mode can revert to 0 here, so setMode(2) may leave mode at 0.
            if( !this.hasMatch() )
            {
                this.mode = 0;
            }
        }
    }

    public final void setIndex( int arg3 )
    {
        // Clamps to the range 0 to productCount: -3 gives 0, and 9 gives 5 when there are 5
        // products.
        if( arg3 < 0 )
        {
            this.total = 0;
        }
        else
        {
            if( arg3 > this.productCount )
            {
                this.total = this.productCount;
            }
            else
            {
                this.total = arg3;
            }
        }

        this.refreshMode();
    }

    // Moves the first product behind the last active one
    public final void rotateProducts()
    {
        int last = this.total - 1;

        // Adjacent swaps carry products[0] to index total - 1: [A, B, C] with total 3 becomes [B,
        // C, A]. With total 0 or 1 nothing moves.
        for( int i = 0; i < last; ++i )
        {
            CharString swap = this.products[i];
            this.products[i] = this.products[i + 1];
            this.products[i + 1] = swap;
        }
    }

    private void loadProducts()
    {
        CharString list = new CharString( GameLogic.appProperty( GameController.fromJavaString( "MG_PRODUCTS" ) ), 0 );
        int count = 0;

        // An empty or "null" MG_PRODUCTS leaves products null and count 0.
        if( PurchaseManager.isNonEmpty( list ) )
        {
            CharString delim = new CharString( GameController.fromJavaString( "," ), 0 );
            Tokenizer tokenizer = new Tokenizer( list, delim );
            count = tokenizer.count();
            this.products = this.parseList( tokenizer, count );
        }

        // In mode 2 the list is copied element by element into a new array of the same length.
        if( this.mode == 2 )
        {
            CharString[] copy = new CharString[count];
            int copied = 0;

            for( int i = 0; i < count; ++i )
            {
                copy[i] = null;
                copy[copied++] = this.products[i];
            }

            this.products = null;
            this.products = copy;
            count = copied;
        }

        // total and productCount start equal; setIndex later narrows total.
        this.total = count;
        this.productCount = count;
    }

    private static boolean isNonEmpty( CharString arg3 )
    {
        // Empty text and the literals "NULL" and "null" all count as absent.
        return arg3.size() > 0 && ( !arg3.contentEquals( GameController.fromJavaString( "NULL" ) ) )
                && ( !arg3.contentEquals( GameController.fromJavaString( "null" ) ) ) ? true : false;
    }

    private void loadCategories()
    {
        // Categories come from slot 0 of the store stream, separated by commas.
        CharString list = GameController.asString( this.store.stream.getSlot( 0 ) );
        CharString delim = new CharString( GameController.fromJavaString( "," ), 0 );
        Tokenizer tokenizer = new Tokenizer( list, delim );
        this.categoryCount = tokenizer.count();
        this.categories = this.parseList( tokenizer, this.categoryCount );
    }

    private CharString[] parseList( Tokenizer arg6, int arg7 )
    {
        CharString[] result = null;

        // A count of 0 returns null instead of an empty array.
        if( arg7 > 0 )
        {
            result = new CharString[arg7];
            int index = 0;

            while( arg6.hasNext() )
            {
                // Each token is trimmed before being stored.
                result[index++] = new CharString( GameController.trim( arg6.next() ), 0 );
            }
        }

        return result;
    }

    private boolean hasMatch()
    {
        // Only the first total products are compared; with total 0 the result is false.
        if( this.total > 0 )
        {
            for( int i = 0; i < this.categoryCount; ++i )
            {
                CharString category = this.categories[i];

                for( int j = 0; j < this.total; ++j )
                {
                    if( category.contentEquals( this.products[j] ) )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
