public class ModelView extends Screen
{
	public ModelView(int layer, int width) {
		super(layer, width);
	}

	public SceneNode model;

	/**
	 * The model is released after the base refresh; load must have set it first.
	 */
	public void refresh() {
		super.refresh();

		model.play();
	}

	public final void load() {
		super.load();

		model = GameController.loadSceneNode(key, -1);
	}

	public final void unload() {
		super.unload();

		model.stop();
	}

	public final void clear() {
		// The model is dropped before the base clear runs.
		model = null;
		super.clear();
	}
}
