public final class StatInitializer {
    public StatInitializer() {
        GameController.getScreen().configure(7, 5);
        GameController.getScreen().configure(13, 5);
        GameController.getScreen().configure(9, 6);
        GameController.getScreen().configure(10, 6);
        GameController.getScreen().configure(14, 6);
    }
}
