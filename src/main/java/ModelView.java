public class ModelView extends BaseView
{
	public ModelView(int layer, int width) {
		super(layer, width);
	}

	public Model model;

	/**
	 * The model is released after the base refresh; load must have set it first.
	 */
	public void refresh() {
		super.refresh();

		model.release();
	}

	public final void load() {
		super.load();

		model = GameLogic.loadModel(key, -1);
	}

	public final void unload() {
		super.unload();

		model.reset();
	}

	public final void clear() {
		// The model is dropped before the base clear runs.
		model = null;
		super.clear();
	}
}
