/*
 * Steps the user through country, state and city in one list view, loading each level from the
 * server as the previous one is picked. The partial pick is built in choise, and which level a tap
 * belongs to is decided by which of its fields are still null. locationInfo is only read, to tick
 * the current place at each level. Every way out goes through choose, which broadcasts choise and
 * dismisses the window.
 */
package com.syvetor.swindr.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.model.City;
import com.syvetor.swindr.model.Country;
import com.syvetor.swindr.model.LocationInfo;
import com.syvetor.swindr.model.State;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Country, then state, then city, each list from the server, the current location ticked. Choosing
 * a city, a place without a further list, or Done (the place so far) broadcasts choiselocation
 * with locationInfo. Type 1 puts Anywhere (country id "0") first.
 */
public class PopWindow_ChoiseArea extends PopupWindow {

    private Activity activity;
    /**
     * The place given by the caller; never null after the constructor, and only used to find which
     * row to tick.
     */
    private LocationInfo locationInfo;
    /**
     * The place being picked; fields are filled in order, country then state then city.
     */
    private LocationInfo choise = new LocationInfo();
    /**
     * Kept across calls so Anywhere, added in the constructor, stays ahead of the server's
     * countries.
     */
    private List<Country> countries = new ArrayList<Country>();
    /**
     * Filled when a state list arrives; tap positions index into it.
     */
    private List<State> states;
    private List<City> cities;
    private TextView tv_title, tv_done;
    private ListView lv_area;

    public PopWindow_ChoiseArea(Activity activity, LocationInfo locationInfo, int screenWidth, int screenHeight) {
        this(activity, locationInfo, screenWidth, screenHeight, 0);
    }

    public PopWindow_ChoiseArea(Activity activity, LocationInfo locationInfo, int screenWidth, int screenHeight, int type) {
        super(activity);
        this.activity = activity;
        this.locationInfo = locationInfo == null ? new LocationInfo() : locationInfo;
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_choisearea, null);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_done = (TextView) view.findViewById(R.id.tv_done);
        lv_area = (ListView) view.findViewById(R.id.lv_area);
        lv_area.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each tap fills the first empty level: with no country yet a tap picks a country;
                // with a country and no state, a state; otherwise a city.
                if (choise.country == null) {
                    choise.country = countries.get(position);
                    // Anywhere has no states, so it ends the pick at once.
                    if (choise.country.id.equals("0")) {
                        choose();
                    } else {
                        ListStates();
                    }
                } else if (choise.state == null) {
                    choise.state = states.get(position);
                    ListCities();
                } else {
                    // City is the last level, so a city tap always ends the pick.
                    choise.city = cities.get(position);
                    choose();
                }
            }
        });
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose();
            }
        });
        // Type 0, the default, has no Anywhere entry.
        if (type == 1) {
            Country anywhere = new Country();
            anywhere.id = "0";
            anywhere.name = activity.getResources().getString(R.string.anywhere);
            anywhere.iso = "anywhere";
            countries.add(anywhere);
        }
        setContentView(view);
        setWidth(screenWidth);
        // Half the screen tall, with the full screen width given by the caller.
        setHeight(screenHeight / 2);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        ListCountries();
    }

    public void showPopupWindow(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /** Shows a level's names, ticking the current place's id among ids. */
    private void showList(String title, List<String> names, List<String> ids, String current) {
        tv_title.setText(title);
        // Done is hidden at the country level, so a broadcast always carries at least a country.
        tv_done.setVisibility(choise.country == null ? View.GONE : View.VISIBLE);
        lv_area.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names));
        // When current is null or not in the list, indexOf gives -1.
        lv_area.setItemChecked(ids.indexOf(current), true);
    }

    private void choose() {
        activity.sendBroadcast(new Intent("com.syvetor.swindr.choiselocation").putExtra("locationInfo", choise));
        dismiss();
    }

    private void ListCountries() {
        ApiClient.listCountries(new BaseCallback<List<Country>>() {
            @Override
            protected void onSuccess(Call<Result<List<Country>>> call, List<Country> data) {
                // Appended after any Anywhere entry, so it stays first.
                countries.addAll(data);
                List<String> names = new ArrayList<String>(), ids = new ArrayList<String>();
                for (Country c : countries) {
                    names.add(c.name);
                    ids.add(c.id);
                }
                // The country row is ticked by the caller's country id.
                showList(activity.getResources().getString(R.string.choise_country), names, ids,
                        locationInfo.country == null ? null : locationInfo.country.id);
            }
        });
    }

    private void ListStates() {
        ApiClient.getApiService().listStates(choise.country.id).enqueue(new BaseCallback<List<State>>() {
            @Override
            protected void onSuccess(Call<Result<List<State>>> call, List<State> data) {
                // A country with no states ends the pick with only the country set.
                if (data == null || data.isEmpty()) {
                    choose();
                    return;
                }
                // Stored only when non-empty, so later taps index a list that was shown.
                states = data;
                List<String> names = new ArrayList<String>(), ids = new ArrayList<String>();
                for (State s : data) {
                    names.add(s.name);
                    ids.add(s.id);
                }
                showList(choise.country.name, names, ids, locationInfo.state == null ? null : locationInfo.state.id);
            }
        });
    }

    private void ListCities() {
        ApiClient.getApiService().listCities(choise.state.id).enqueue(new BaseCallback<List<City>>() {
            @Override
            protected void onSuccess(Call<Result<List<City>>> call, List<City> data) {
                // A state with no cities ends the pick with country and state set.
                if (data == null || data.isEmpty()) {
                    choose();
                    return;
                }
                cities = data;
                List<String> names = new ArrayList<String>(), ids = new ArrayList<String>();
                for (City c : data) {
                    names.add(c.name);
                    ids.add(c.id);
                }
                // Title reads as state, then country, separated by a comma.
                showList(choise.state.name + ", " + choise.country.name, names, ids,
                        locationInfo.city == null ? null : locationInfo.city.id);
            }
        });
    }
}
