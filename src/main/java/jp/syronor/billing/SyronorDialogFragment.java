/*
 * Builds and shows non-cancelable alert dialogs that report button presses to a listener, along
 * with an integer dialog id. The static dialog factories pack every setting into the arguments
 * bundle and record whether the listener is a target fragment or the host activity. The listener
 * itself is found again from that record in onAttach or onCreateDialog and is never kept from the
 * factory. onCreateDialog first dismisses any other showing dialog with the same id, then builds
 * either a yes/no pair or a single button.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.util.List;

public class SyronorDialogFragment extends DialogFragment {
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String DIALOG_ID = "DIALOG_ID";
    public static final String POSITIVE_TEXT = "POSITIVE_TEXT";
    public static final String NEGATIVE_TEXT = "NEGATIVE_TEXT";
    public static final String HAS_YES_NO = "HAS_YES_NO";
    /**
     * Values: 1 means the listener is the target fragment and 2 means the host activity; when the
     * key is absent, getInt yields 0 and no listener is found.
     */
    public static final String TARGET_IS_FRAGMENT = "TARGET_IS_FRAGMENT";

    /**
     * Not set by the factory; it is filled in onAttach or onCreateDialog from TARGET_IS_FRAGMENT.
     * It may stay null, and then the buttons only close the dialog.
     */
    private SyronorDialogListener listener;
    /**
     * Also set directly by the factory so that showDialog can build its tag before onCreateDialog
     * runs; onCreateDialog reads it again from the arguments.
     */
    private int dialogId = 0;

    public interface SyronorDialogListener {
        public void onPositiveButton(int dialogId);
        public void onNegativeButton(int dialogId);
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof SyronorDialogListener) {
            // Only an activity recorded as the listener (value 2) is taken; an activity that
            // implements the interface but was not passed to the factory is ignored.
            if (getArguments().getInt(TARGET_IS_FRAGMENT) == 2) {
                listener = (SyronorDialogListener) activity;
            }
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogId = getArguments().getInt(DIALOG_ID);
        // Runs before this dialog is built, so an older dialog with the same id that is still
        // showing gets onDismissExclusiveDialog and is dismissed, leaving one dialog per id.
        deleteDialog(getFragmentManager(), dialogId);
        String title = getArguments().getString(TITLE);
        if (title == null) title = "";
        String message = getArguments().getString(MESSAGE);
        if (message == null) message = "";
        String positiveText = getArguments().getString(POSITIVE_TEXT);
        if (positiveText == null) positiveText = getString(R.string.kb_yes);
        String negativeText = getArguments().getString(NEGATIVE_TEXT);
        if (negativeText == null) negativeText = getString(R.string.kb_no);
        // The single-button label reads the same POSITIVE_TEXT key but falls back to "OK" instead
        // of the kb_yes string.
        String okText = getArguments().getString(POSITIVE_TEXT);
        if (okText == null) okText = "OK";

        boolean hasPositive = getArguments().getBoolean(HAS_YES_NO);

        // A target-fragment listener is resolved here, since onAttach only receives the activity.
        if (!(listener instanceof SyronorDialogListener)) {
            if (getArguments().getInt(TARGET_IS_FRAGMENT) == 1) {
                if (getTargetFragment() instanceof SyronorDialogListener) {
                    listener = (SyronorDialogListener)getTargetFragment();
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        ;
        if (hasPositive) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButton(dialogId);
                    }
                }
            });
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveButton(dialogId);
                    }
                }
            });
        } else {
            // In single-button mode the only button reports onNegativeButton with the dialog id.
            builder.setNegativeButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButton(dialogId);
                    }
                }
            });

        }
        // The fragment and the dialog are both non-cancelable and ignore outside touches, so only
        // a button press closes it.
        setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static SyronorDialogFragment dialog(int dialogId, String title, String message,
                                             boolean hasYesNo, SyronorDialogListener listener,
                                             String positiveText, String negativeText) {
        SyronorDialogFragment fragment = new SyronorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putInt(DIALOG_ID, dialogId);
        bundle.putBoolean(HAS_YES_NO, hasYesNo);
        bundle.putString(POSITIVE_TEXT, positiveText);
        bundle.putString(NEGATIVE_TEXT, negativeText);

        // The fragment case also sets the target fragment, with the dialog id as request code. A
        // listener that is neither a Fragment nor a FragmentActivity leaves TARGET_IS_FRAGMENT
        // unset and never receives callbacks.
        if (listener instanceof Fragment) {
            bundle.putInt(TARGET_IS_FRAGMENT, 1);
            fragment.setTargetFragment((Fragment)listener, dialogId);
        } else if (listener instanceof FragmentActivity) {
            bundle.putInt(TARGET_IS_FRAGMENT, 2);
        }
        fragment.dialogId = dialogId;
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The null texts fall back to the kb_yes and kb_no strings in onCreateDialog.
     */
    public static SyronorDialogFragment dialog(int dialogId, String title, String message,
                                             boolean hasYesNo, SyronorDialogListener listener) {
        return dialog(dialogId, title, message, hasYesNo, listener, null, null);
    }

    /**
     * Shows a one-button message with an empty title and no listener, added without a tag.
     */
    public static void showDialog(final int dialogId, String message, final FragmentActivity act) {
        final SyronorDialogFragment fragment = dialog(dialogId, "", message, false, null);
        final FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        ft.add(fragment, null);
        ft.commitAllowingStateLoss();
    }

    public static void showDialog(final SyronorDialogFragment dialog, FragmentActivity act) {
        final FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
        // The tag is "DIALOG" plus the id; for example, id 7 gives "DIALOG7".
        ft.add(dialog, "DIALOG" + dialog.dialogId);
        ft.commitAllowingStateLoss();
    }

    public static void showToast(String message, Activity act) {
        Toast.makeText(act, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Walks every fragment of the manager and does nothing when the list is null. Only a
     * SyronorDialogFragment whose dialog exists and is showing, and whose id equals dialogID, is
     * dismissed.
     */
    private static void deleteDialog(FragmentManager manager, int dialogID) {
        List<Fragment> list = manager.getFragments();
        if (list != null) {
            for (Fragment fragment : list) {
                if (fragment instanceof SyronorDialogFragment) {
                    SyronorDialogFragment syronorDialog = (SyronorDialogFragment)fragment;
                    Dialog openDialog = syronorDialog.getDialog();
                    if (openDialog != null && openDialog.isShowing()) {
                        if (dialogID == syronorDialog.dialogId) {
                            syronorDialog.onDismissExclusiveDialog();
                            syronorDialog.dismissAllowingStateLoss();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hook called on the older dialog just before deleteDialog dismisses it.
     */
    protected void onDismissExclusiveDialog() {
        // Do nothing, override this method if needed
    }
}
