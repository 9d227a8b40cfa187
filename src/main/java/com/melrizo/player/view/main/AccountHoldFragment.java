package com.melrizo.player.view.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.health.LayoutResources;

/**
 * Shown in place of content while the account is on hold (expired).
 */
public class AccountHoldFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutResources.fragmentAccountHold, container, false);
    }
}
