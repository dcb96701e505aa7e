/*
 * A Rhino context factory that installs its own class loader as the application class loader. It
 * reports feature codes 4, 11 and 12 as always enabled and leaves every other feature to Rhino's
 * default.
 */
package app.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public final class FeatureContextFactory extends ContextFactory {

	public FeatureContextFactory() {
		super();

		initApplicationClassLoader(FeatureContextFactory.class.getClassLoader());
	}

	@Override
	public boolean hasFeature(Context featureContext, int feature) {

		switch(feature) {
			case 4:
			case 11:
			case 12: {
				return true;
			}
			default: {
				return super.hasFeature(featureContext, feature);
			}
		}
	}
}
