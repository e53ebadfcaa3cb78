/*
 * Stores license results in activity.licenseStatus for ActivityHandler case 81. Callback a sets 0
 * and drops the checker, while b and c set -2 and -3.
 */
package com.prilaren.cvsd;

final class LicenseCallback implements com.android.vending.licensing.k{
	final private VSDActivity activity;
	LicenseCallback(VSDActivity activity){this.activity=activity;}

	@Override
	public final void a(){
		activity.licenseStatus = 0;
		if( activity.licenseChecker != null ){
			activity.licenseChecker.a();
			activity.licenseChecker=null;
		}
	}

	@Override
	public final void b() {
		activity.licenseStatus = -2;
	}

	@Override
	public final void c()
	{
		activity.licenseStatus = -3;
	}
}
