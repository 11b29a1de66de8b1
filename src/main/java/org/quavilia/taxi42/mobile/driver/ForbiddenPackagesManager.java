/*
 * Keeps a replaceable set of package names and reports which of them are installed, checking each
 * one through PackageManagerHelper with the stored context.
 */
package org.quavilia.taxi42.mobile.driver;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.quavilia.taxi42.mobile.driver.util.PackageManagerHelper;

public class ForbiddenPackagesManager {
	private final Set<String> forbiddenPackages = new HashSet<>();
	private final Context context;

	public ForbiddenPackagesManager(Context context) {
		this.context = context;
	}

	/**
	 * Replaces rather than merges: the old set is cleared first, so passing null or an empty set
	 * leaves nothing to check.
	 */
	public void updateForbiddenPackages(Set<String> newForbiddenPackages) {
		forbiddenPackages.clear();
		if (newForbiddenPackages == null || newForbiddenPackages.isEmpty())
			return;
		forbiddenPackages.addAll(newForbiddenPackages);
	}

	/**
	 * Returns null, not an empty set, when nothing is configured or none is installed; the result
	 * set is created only on the first hit.
	 */
	public Set<String> getInstalledForbiddenPackages() {
		Set<String> installedPackages =null;
		if (forbiddenPackages.isEmpty())
			return installedPackages;
		for (String packageName: forbiddenPackages){
			if (!PackageManagerHelper.testPackageInstalled(packageName,context))
				continue;
			if (installedPackages==null)
				installedPackages = new HashSet<>();

			installedPackages.add(packageName);
		}
		return installedPackages;
	}
}
