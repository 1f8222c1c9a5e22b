package it.csp.temporalert.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import it.csp.temporalert.Area;
import it.csp.temporalert.AreaSettingsAdapter;
import it.csp.temporalert.Constants;
import it.csp.temporalert.R;
import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.helpers.SharedPreferencesHelper;

/**
 * Settings step for one area. In modification mode every change is saved to the database at once;
 * otherwise the caller takes it through getArea.
 */
public class ChooseAreaSettingsFragment extends Fragment {

    Area mArea = new Area();
    boolean modificationMode;
    View rootView;
    SharedPreferencesHelper mSharedPrefsHelper;
    ListView settingList;
    AreaSettingsAdapter areaSettingsAdapter;

    public ChooseAreaSettingsFragment() {
        // Required empty public constructor
    }

    public static ChooseAreaSettingsFragment newInstance(Area tempArea) {
        return newInstance(tempArea, false);
    }

    /**
     * The area and mode are set on fields, not through setArguments; onSaveInstanceState keeps
     * them when the fragment is recreated.
     */
    public static ChooseAreaSettingsFragment newInstance(Area tempArea, boolean modMode) {
        ChooseAreaSettingsFragment fragment = new ChooseAreaSettingsFragment();
        fragment.mArea = tempArea;
        fragment.modificationMode = modMode;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_wizard_step_2, container, false);
        // Inizializzo gli helper per le SharedPreferences
        mSharedPrefsHelper = new SharedPreferencesHelper(getActivity());
        settingList = rootView.findViewById(R.id.settings_list);
        areaSettingsAdapter = new AreaSettingsAdapter(getActivity(), mArea);
        settingList.setAdapter(areaSettingsAdapter);
        settingList.setOnItemClickListener(settingItemClicked);
        // Ripristino variabili se necessario
        if (savedInstanceState != null && savedInstanceState.containsKey("current_area")) {
            // The adapter was built above with the earlier mArea, so it is given the restored one.
            mArea = savedInstanceState.getParcelable("current_area");
            modificationMode = savedInstanceState.getBoolean("modification_mode");
            areaSettingsAdapter.setArea(mArea);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("current_area", mArea);
        outState.putBoolean("modification_mode", modificationMode);
    }

    /**
     * Replaces the area without telling the adapter, so the list shows it only after the next
     * setArea.
     */
    public void initArea(Area tempArea) {
        this.mArea = tempArea;
    }

    public Area getArea() {
        return mArea;
    }

    public boolean isModificationMode() {
        return this.modificationMode;
    }

    private void showModifyNamePopUp() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // ==== Prepara un alert box per la modifica del nome dell'area
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Imposto il titolo del pop-up
        builder.setTitle(getString(R.string.modify_name));

        View dialogView;
        dialogView = inflater.inflate(R.layout.modify_dialog, null);

        EditText edit_text_name = dialogView.findViewById(R.id.location_name);

        // The pattern has no special characters, so this is an equality test. "nome_non_inserito"
        // means no name yet, and the address is offered instead.
        if (mArea.getName().matches("nome_non_inserito"))
            edit_text_name.setText(mArea.getAddress());
        else
            edit_text_name.setText(mArea.getName());

        builder.setView(dialogView);
        // Aggiungo pulsanti di conferma e annullamento operazione
        builder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // L'utente ha premuto OK, leggo il nome inserito
                EditText edit_text_name = dialogView.findViewById(R.id.location_name);
                // Any text, including an empty one, is stored as the name.
                mArea.setName(edit_text_name.getText().toString());
                areaSettingsAdapter.setArea(mArea);
                areaSettingsAdapter.notifyDataSetChanged();
                // Salvo le modifiche nel database se sono in modalità modifica
                if (modificationMode)
                    saveArea();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // L'utente ha premuto CANCEL
                dialog.dismiss();
            }
        });
        // Dichiaro l'alert box
        AlertDialog dialog = builder.create();
        // Mostro l'alert box (pop-up)
        dialog.show();
    }

    /**
     * Mostro una finestrella contenente i possibili raggi
     * dell'area di monitoraggio.
     */
    private void showModifyRadiusPopUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Imposto il titolo del pop-up
        builder.setTitle("Seleziona Raggio");
        // A fourth choice (50 km) only when both the extended-radius and advanced-settings
        // preferences are on.
        String[] options = new
                String[(mSharedPrefsHelper.getShowExtendedAreaRadius() && mSharedPrefsHelper.getAdvancedSettingsVisible()) ? 4 : 3];

        options[0] = "5 km";
        options[1] = "10 km";
        options[2] = "20 km";
        if (mSharedPrefsHelper.getShowExtendedAreaRadius() && mSharedPrefsHelper.getAdvancedSettingsVisible())
            options[3] = "50 km";
        // The tapped index is passed on as the radius ID. Each label's position must match the
        // radius that ID stands for in Area.
        builder.setSingleChoiceItems(options, mArea.getRadiusID(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mArea.setRadiusFromRadiusID(which);
                areaSettingsAdapter.setArea(mArea);
                areaSettingsAdapter.notifyDataSetChanged();
                if (modificationMode)
                    saveArea();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // L'utente ha premuto CANCEL
                dialog.dismiss();
            }
        });
        // Dichiaro l'alert box
        AlertDialog dialog = builder.create();
        // Mostro l'alert box (pop-up)
        dialog.show();

    }

    AdapterView.OnItemClickListener settingItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast unboxes an Integer: a missing tag throws NullPointerException, any other
            // type ClassCastException. 0 is the name and 1 the radius; other IDs do nothing.
            int settingID = (int) view.getTag(); // Ottengo l'ID del setting mostrato sotto questo view

            switch (settingID) {
                // Modifica Nome Area
                case Constants.AREA_NAME_SETTING_ID:
                    showModifyNamePopUp();
                    break;
                // Modifica Area di Monitoraggio
                case Constants.AREA_RADIUS_SETTING_ID:
                    showModifyRadiusPopUp();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the current mArea over its stored entry. Called only in modification mode.
     */
    private void saveArea() {
        AreasDataSource areasDS = new AreasDataSource(getActivity());
        areasDS.open();
        areasDS.updateEntry(mArea);
    }
}
