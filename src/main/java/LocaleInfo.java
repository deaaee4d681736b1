/**
 * The game's language as found at start-up: languageCode() is the stored language, or while none
 * is stored the code from Force-Locale or the system locale (GameController.getLocale(): 2 means
 * "let the player choose"). mode is 2 while
 * no language has been stored in the settings yet (the language screen is shown only then),
 * 0 afterwards; languageCode() updates it.
 */
public final class LocaleInfo
{
    public int mode = 2;

    public final short languageCode()
    {
        final short stored = Counter.getLanguage();
        // Values up to 2 mean nothing is stored: a stored 5 gives mode 2 turned to 0 and returns
        // 5, while a stored 1 falls back to the locale.
        this.mode = stored > 2 ? 0 : 2;
        // a stored choice wins over the device locale, else start-up would overwrite it
        return stored > 2 ? stored : GameController.getLocale();
    }
}
