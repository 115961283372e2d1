/*
 * Shows a titled list dialog in which each row pairs a text label with a tri-state check box, and
 * hands the row states to the host activity when OK is pressed. The host must implement
 * OnCheckListResultListener, which onAttach checks, and the arguments must carry dialogId, title,
 * values, initvalues and tristate. onCreateDialog gives the labels and starting states to
 * CheckListAdapter, whose check box listeners write every change into one int array. The OK
 * handler passes that same array to the listener. Cancel closes the dialog without any callback.
 */
package com.ixvilix.trackchecker_mobile.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvilix.trackchecker_mobile.R;
import com.ixvilix.trackchecker_mobile.ui.views.CheckBoxTriStates;

public class TC_CustomCheckListDialogFragment extends DialogFragment {
    public interface OnCheckListResultListener {
        void onCheckListResult(TC_CustomCheckListDialogFragment dlgFragment, int dialogId, int[] values);
    }

    /**
     * Set only in onAttach, which throws if the host lacks the interface; the OK handler calls it
     * without a null check.
     */
    private OnCheckListResultListener listener;
    /**
     * Read from the arguments and echoed back in the result, so a host showing several lists can
     * tell which one answered.
     */
    private int dialogId;

    // Override the Fragment.onAttach() method to instantiate the listener
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        if (context instanceof OnCheckListResultListener) {
            listener = (OnCheckListResultListener) context;
        } else {
            // Throw an exception if the host activity does not implement the interface
            throw new ClassCastException(context.toString() + " must implement " + OnCheckListResultListener.class.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();
        // Without arguments or an activity there is nothing to build, so the base implementation
        // supplies the dialog.
        if (args != null && activity != null) {
            dialogId = args.getInt("dialogId");
            String title = args.getString("title");
            String[] values = args.getStringArray("values");
            int[] states = args.getIntArray("initvalues");
            boolean triStates = args.getBoolean("tristate");

            // The two arrays are indexed together: row i shows values[i] and starts in states[i],
            // so initvalues needs at least as many entries as values.
            CheckListAdapter adapter = new CheckListAdapter(getContext(), values, states, triStates);

            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setPositiveButton(R.string.title_ok, (dialog, which) -> {
                        listener.onCheckListResult(TC_CustomCheckListDialogFragment.this, dialogId, adapter.getStates());
                    })
                    .setNegativeButton(R.string.title_cancel, (dialog, which) -> dialog.cancel())
                    .setAdapter(adapter, null);

            return builder.create();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    private static class CheckListAdapter extends ArrayAdapter<String> {
        /**
         * The live per-row states: the check box listeners write into it and getStates returns it
         * as the result.
         */
        int [] states;

        static class ViewHolder {
            View root;
            CheckBoxTriStates checkBox;
            TextView text;
        }

        CheckListAdapter(Context context, String[] items, int [] initStates, boolean isTriStates) {
            super(context, R.layout.select_dialog_tristate_item, items);
            states = initStates;
        }

        /**
         * Creates the holder once per row view and keeps it in the view's tag, so a recycled view
         * skips the findViewById lookups. The row click handler also reads this tag to find its
         * check box.
         */
        ViewHolder getViewHolder(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.root = view;

                holder.checkBox = view.findViewById(android.R.id.checkbox);
                holder.checkBox.setTriStateMode(true);

                holder.text = view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }

            return holder;
        }

        public int[] getStates() {
            return states;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.select_dialog_tristate_item, null);
            }

            ViewHolder holder = getViewHolder(view);

            holder.text.setText(getItem(position));

            // A click on the whole row advances the check box state
            holder.root.setOnClickListener((v) -> {
                ViewHolder vh = (ViewHolder) v.getTag();
                vh.checkBox.nextState();
            });

            // Views are recycled, so the row index is kept on the check box and read when the
            // state changes. The write then goes to the row now bound rather than the row the view
            // was first made for.
            holder.checkBox.setTag(position);
            // Rebinds the saved state, e.g. a view reused from row 0 for row 7 shows states[7].
            holder.checkBox.setState(states[position]);
            holder.checkBox.setOnTriStateCheckedChangeListener((cb, value) -> {
                states[(Integer) cb.getTag()] = value;
            });

            return view;
        }
    }
}
