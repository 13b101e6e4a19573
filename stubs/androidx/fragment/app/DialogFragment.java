// Stand-in for AndroidX's DialogFragment, which is served only as an AAR that this Maven build
// can't use. The platform's android.app.DialogFragment does the real work.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {
}
