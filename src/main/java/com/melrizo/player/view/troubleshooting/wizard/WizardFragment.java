package com.melrizo.player.view.troubleshooting.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.health.IdResources;
import app.health.LayoutResources;
import app.health.checks.ConfigFetchCheck;
import app.health.checks.DeviceStatusCheck;
import app.health.checks.NetworkCheck;
import app.health.checks.PairedCheck;

import com.melrizo.player.App;
import com.melrizo.player.vo.WSServer;

import health.Advisory;
import health.CheckContext;
import health.CheckResult;
import health.DeviceStatusSource;
import health.HealthCheck;
import health.StatusSource;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Troubleshooting dialog: runs the health checks off the main thread, in priority order, and
 * lists each check with OK or its advisories (headline and remedy, elements filled in).
 */
public class WizardFragment extends DialogFragment {
    private static final String ARG_DEVICE_UID = "device_uid";

    private Disposable checks;

    public static WizardFragment newInstance(String deviceUid) {
        WizardFragment fragment = new WizardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_UID, deviceUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutResources.fragmentWizard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null) {
            getDialog().setTitle(requireArguments().getString(ARG_DEVICE_UID));
        }
        view.findViewById(IdResources.wizardClose).setOnClickListener(v -> dismiss());
        LinearLayout results = view.findViewById(IdResources.wizardResults);
        StatusSource source = statusSource(requireContext());
        checks = Single.fromCallable(() -> runChecks(source))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> show(results, list), Throwable::printStackTrace);
    }

    @Override
    public void onDestroyView() {
        if (checks != null) {
            checks.dispose();
        }
        super.onDestroyView();
    }

    private static StatusSource statusSource(Context context) {
        App app = App.getInstance();
        WSServer server = app.analyticsTracker != null ? app.analyticsTracker.selectServer() : null;
        List<String> configUrls = server != null && server.url != null
                ? Collections.singletonList(server.url) : Collections.emptyList();
        return new DeviceStatusSource(context, app.sessionStore != null ? app.sessionStore.getDevice() : null, configUrls);
    }

    /** The applicable checks, lowest priority first, each with its result. */
    static List<Object[]> runChecks(StatusSource source) {
        List<HealthCheck> all = new ArrayList<>(Arrays.asList(new NetworkCheck(source), new ConfigFetchCheck(source),
                new PairedCheck(source), new DeviceStatusCheck(source)));
        Collections.sort(all, Comparator.comparingInt(HealthCheck::priority));
        CheckContext context = new CheckContext();
        List<Object[]> out = new ArrayList<>();
        for (HealthCheck check : all) {
            if (check.appliesTo(context)) {
                out.add(new Object[]{check, check.run()});
            }
        }
        return out;
    }

    private void show(LinearLayout results, List<Object[]> list) {
        results.removeAllViews();
        for (Object[] entry : list) {
            HealthCheck check = (HealthCheck) entry[0];
            CheckResult result = (CheckResult) entry[1];
            StringBuilder text = new StringBuilder(text(check.checkId(), null));
            if (result.passed) {
                text.append(": ").append(text("tsw_check_passed", null));
            }
            for (Advisory advisory : result.advisories) {
                text.append("\n• ").append(text(advisory.headlineKey, advisory.elementValues))
                        .append("\n  ").append(text(advisory.remedyKey, advisory.elementValues));
            }
            TextView row = new TextView(results.getContext());
            row.setPadding(0, 16, 0, 0);
            row.setText(text);
            results.addView(row);
        }
    }

    /** The string named key with each {element} replaced by its value; the key itself if there is none. */
    private String text(String key, Map<String, String> elements) {
        int id = getResources().getIdentifier(key, "string", requireContext().getPackageName());
        String text = id != 0 ? getString(id) : key;
        if (elements != null) {
            for (Map.Entry<String, String> e : elements.entrySet()) {
                text = text.replace("{" + e.getKey() + "}", e.getValue());
            }
        }
        return text.replaceAll("\\{[a-z]+\\}", "");
    }
}
