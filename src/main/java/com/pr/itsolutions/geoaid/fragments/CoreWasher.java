/*
 * Edits the iloscPluczki quantity and the washer additions of the core supplied by CoreHost, and
 * shows each addition's share of the total as one line of text. WasherPickingAdapter is given the
 * core's washerAdditions list and this fragment as its WasherRefresher, which exposes
 * refreshComposition to it. The quantity field updates the core when it loses focus. Values go
 * only into the core object; this fragment makes no database call. Cores owned by another user are
 * shown disabled except for the back button.
 */
package com.pr.itsolutions.geoaid.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.itsolutions.geotech.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pr.itsolutions.geoaid.activity.configurations.WasherConfigActivity;
import com.pr.itsolutions.geoaid.activity.core_src.CoreActivity;
import com.pr.itsolutions.geoaid.adapters.WasherPickingAdapter;
import com.pr.itsolutions.geoaid.helper.AppUtils;
import com.pr.itsolutions.geoaid.helper.UserSession;
import com.pr.itsolutions.geoaid.types.Core;
import com.pr.itsolutions.geoaid.types.CoreLevel;
import com.pr.itsolutions.geoaid.types.WasherAddition;

import navigation.CoreHost;
import callbacks.WasherRefresher;

public class CoreWasher extends Fragment implements WasherRefresher {

    private CoreHost host;
    /**
     * Taken from the host in onAttach; read by onCreateView and refreshComposition, and written by
     * the quantity focus listener.
     */
    private Core core;

    private Toolbar toolbar;

    public static CoreWasher newInstance() {

        final Bundle args = new Bundle();

        final CoreWasher fragment = new CoreWasher();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.add_addition_button) FloatingActionButton addAddition;
    @BindView(R.id.pluczka_ilosc_et) EditText washerQuantityEt;
    @BindView(R.id.washeradditions) RecyclerView washerAdditions;
    @BindView(R.id.dane_odwiertu) TextView daneProfiluTV;
    @BindView(R.id.pluczka_domieszka_img) ImageView pluczkaDomieszka;
    /**
     * Target for the composition text, or for "BRAK" when there is nothing valid to show.
     */
    @BindView(R.id.pluczka_dane_tv) TextView opisSkładuTV;

    private ImageView jumpToProjectButton;

    private WasherPickingAdapter washerAdapter;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /**
         * Inflate view for this fragment
         */
        final View root = inflater.inflate(R.layout.washer_info, container, false);

        ButterKnife.bind(this, root);

        toolbar = root.findViewById(R.id.pluczka_toolbar);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        jumpToProjectButton = toolbar.findViewById(R.id.jumpToProject);
        jumpToProjectButton.setOnClickListener(this::goBack);

        washerAdapter = new WasherPickingAdapter(core.washerAdditions, this);
        washerAdditions.setLayoutManager(new LinearLayoutManager(getActivity()));
        washerAdditions.setAdapter(washerAdapter);

        // A quantity of zero or below leaves the field empty instead of showing that number.
        if (core.iloscPluczki > 0) {
            washerQuantityEt.setText(String.valueOf(core.iloscPluczki));
        }

        washerQuantityEt.setOnFocusChangeListener(this::onQuantityFocusChanged);

        daneProfiluTV.setText(core.name);

        pluczkaDomieszka.setOnClickListener(this::openWasherConfig);

        addAddition.setOnClickListener(this::onAddAdditionClick);

        // Called once when the view is created, so the label matches the stored data before any
        // edit.
        refreshComposition();

        final UserSession userSession = new UserSession(getActivity().getApplicationContext());

        final Integer core_user_id = core.global_user_id;

        // The Integer owner id is unboxed and compared with the session user id; a null owner
        // leaves the form editable.
        if (core_user_id != null) {
            if (core_user_id != userSession.getUserId()) {

                AppUtils.disableAllChildren((ViewGroup) root);

                jumpToProjectButton.setEnabled(true);
                jumpToProjectButton.setImageResource(R.drawable.back_icon);
            }
        }

        return root;
    }

    private void goBack(View view) {

        ((CoreActivity)getActivity()).saveOrConfirmExit();
    }

    /**
     * Acts only when focus leaves the field. An empty field stores CoreLevel.DOUBLE_DEFAULT, while
     * text that does not parse clears the field and shows a toast. In that case core.iloscPluczki
     * keeps its earlier value and the composition text is not refreshed.
     */
    private void onQuantityFocusChanged(View view, boolean b) {

        if (!b) {
            try {
                core.iloscPluczki = washerQuantityEt.getText().toString().isEmpty()
                        ? CoreLevel.DOUBLE_DEFAULT
                        : Double.valueOf(washerQuantityEt.getText().toString());

                refreshComposition();

            } catch (NumberFormatException ignored) {
                washerQuantityEt.setText("");
                AppUtils.showErrorToast("Błędna wartość ilości wody");
            }
        }
    }

    private void openWasherConfig(View view) {

        // Starts the configuration activity with no extras; nothing is read back from it here.
        final Intent i = new Intent(getActivity(), WasherConfigActivity.class);
        startActivity(i);
    }

    private void onAddAdditionClick(View view) {

        // The composition label changes only when refreshComposition runs again, not through this
        // call.
        washerAdapter.addNewAddition();
    }

    private void showEmptyComposition() {

        opisSkładuTV.setText("BRAK");
    }
    @Override
    public void refreshComposition() {

        final StringBuilder detalis = new StringBuilder();

        double quantity;

        try {
            // Written as !(x > 0), so NaN, zero and negative quantities all show "BRAK".
            if (!(core.iloscPluczki > 0)) {
                showEmptyComposition();
                return;
            }
            quantity = core.iloscPluczki;
        } catch (NumberFormatException ignored) {
            showEmptyComposition();
            return;
        }

        if (core.washerAdditions.isEmpty()) {
            showEmptyComposition();
            return;
        }

        for (WasherAddition addition : core.washerAdditions) {

            // A single incomplete addition, with an empty name or liters of zero or less, blanks
            // the whole composition, not just that entry.
            if (addition.name.isEmpty() || addition.liters <= 0) {
                showEmptyComposition();
                return;
            } else {
                // The total is the water quantity plus every addition's liters. Example: 100 of
                // water with additions of 5 and 15 gives 120, shown as about 4.17% and 12.50%. The
                // water's own share is not listed.
                quantity += addition.liters;
            }
        }

        String separator = "";

        // Formatting runs only after the first loop has checked every entry, so a partial list is
        // never shown.
        for (WasherAddition addition : core.washerAdditions) {

            detalis.append(separator).append(addition.name).append(":").
                    append(AppUtils.twoDecimalFormat.format(addition.liters / quantity * 100)).append("%");

            // The first entry gets no separator and later ones get ", ", giving text like
            // "A:4.17%, B:12.50%".
            separator = ", ";
        }

        opisSkładuTV.setText(detalis.toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            host = (CoreHost) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context.toString() + " must implement PassQuabebex");
        }

        // Edits made in this fragment are written into this object, the one returned by
        // host.getCore().
        core = host.getCore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
