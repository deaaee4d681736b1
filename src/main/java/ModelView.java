public class ModelView extends Screen
{
	public ModelView(int type, int key) {
		super(type, key);
	}

	public SceneNode model;

	/**
	 * The model plays after the base refresh; load must have set it first.
	 */
	public void refresh() {
		super.refresh();

		model.play();
		// -88 (fire at the end of a game, after the new round was set up) refreshes the scene:
		// the running machine starts the round again
		StateMachine machine = GameLogic.gameData.machine;
		if (machine != null) {
			machine.start();
		}
	}

	public final void load() {
		super.load();

		model = GameController.loadSceneNode(key, -1);
	}

	public final void unload() {
		super.unload();

		model.stop();
		StateMachine machine = GameLogic.gameData.machine;
		if (machine != null) {
			machine.stop();
			GameLogic.gameData.machine = null;
		}
		if (GameLogic.playScreen != null) {
			GameLogic.playScreen.setOwner((SpriteGroup) null);
		}
	}

	/**
	 * The scene is on view: builds the play screen on its layer and starts the turn state machine
	 * (variant 1 for level games, 2 for the board game).
	 */
	public void onOpen() {
		super.onOpen();

		GameLogic.newScreen().setOwner(frame);
		StateMachine machine = new StateMachine(GameLogic.currentBattle().isCategorySet() ? 1 : 2);
		GameLogic.gameData.machine = machine;
		machine.start();
	}

	/** Runs the turn state machine while the scene takes input. */
	public void tick(int time, int dt) {
		super.tick(time, dt);

		StateMachine machine = GameLogic.gameData.machine;
		if (machine != null && phase == PHASE_ACTIVE) {
			machine.run();
		}
	}

	public final void clear() {
		// The model is dropped before the base clear runs.
		model = null;
		super.clear();
	}
}
