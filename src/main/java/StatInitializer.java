/**
 * Registers five remaps on the select menu: 7 and 13 go to 5, and 9, 10 and 14 go to 6.
 */
public final class StatInitializer {
    public StatInitializer() {
        GameController.getSelectMenu().setRemap(7, 5);
        GameController.getSelectMenu().setRemap(13, 5);
        GameController.getSelectMenu().setRemap(9, 6);
        GameController.getSelectMenu().setRemap(10, 6);
        GameController.getSelectMenu().setRemap(14, 6);
    }
}
