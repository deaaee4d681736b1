/**
 * Controller object given to the store list screen (LevelScreen2.setController); it carries no
 * state of its own.
 */
public final class Controller
{
}
