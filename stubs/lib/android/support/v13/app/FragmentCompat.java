// Stand-in for android.support.v13.app.FragmentCompat (support-v13, not served): only the callback interface the app implements.
package android.support.v13.app;

public class FragmentCompat
{
	public interface OnRequestPermissionsResultCallback
	{
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
}
