/*
 * Supplies the watch's grid pager with one card per account. Each card gets only its row index and
 * screen-shape flags as arguments. It looks up its account in AccountHolder each time it draws.
 * Code, hidden state and progress are pushed into the fragment by setters, and each setter redraws
 * the card.
 */
package com.fenvovo.authenticatorplus.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.c.AccountHolder;
import com.fenvovo.authenticatorplus.c.Account;

import java.util.ArrayList;

/**
 * One row per account, one card in each row. A card's fragment id is its account's index, so the
 * card of account i carries the tag "android:switcher:&lt;pager id&gt;:i".
 */
public class CardPagerAdapter extends FragmentGridPagerAdapter {

    private final ArrayList<Account> accounts;
    private final boolean isRound;
    private final boolean isMoto360;

    public CardPagerAdapter(FragmentManager fm, ArrayList<Account> accounts, boolean isRound, boolean isMoto360) {
        super(fm);
        this.accounts = accounts;
        this.isRound = isRound;
        this.isMoto360 = isMoto360;
    }

    @Override
    public int getRowCount() {
        return accounts.size();
    }

    @Override
    public int getColumnCount(int row) {
        return 1;
    }

    @Override
    public long getFragmentId(int row, int column) {
        return row;
    }

    @Override
    public Fragment getFragment(int row, int column) {
        Bundle args = new Bundle();
        // Only the index is passed, not the account, so the card reads whatever account sits at
        // that index in the holder when it draws.
        args.putInt("position", row);
        args.putBoolean("round", isRound);
        args.putBoolean("chin", isMoto360);
        CardFragment fragment = new CardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The card of one account: icon, issuer, email, the code and the ring of the time left.
     */
    public static class CardFragment extends Fragment {

        /**
         * The code, hidden flag and progress live in fields, so values set before the view exists
         * are drawn by show() once onCreateView has run.
         */
        private TextView codeView;
        private ProgressBar ring;
        private ImageView iconView;
        private String code = "";
        private boolean codeHidden;
        private double progress = 1.0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.wear_card, container, false);
            // Only round screens get extra padding. When "chin" is set, the bottom uses
            // card_padding_chin instead of the side padding.
            if (getArguments().getBoolean("round")) {
                int padding = getResources().getDimensionPixelSize(R.dimen.card_padding_round);
                int bottom = getArguments().getBoolean("chin") ? getResources().getDimensionPixelSize(R.dimen.card_padding_chin) : padding;
                view.setPadding(padding, padding, padding, bottom);
            }
            Account account = account();
            ((TextView) view.findViewById(R.id.card_issuer)).setText(account != null ? account.getIssuer() : null);
            ((TextView) view.findViewById(R.id.card_email)).setText(account != null ? account.getEmail() : null);
            codeView = (TextView) view.findViewById(R.id.card_code);
            ring = (ProgressBar) view.findViewById(R.id.card_ring);
            iconView = (ImageView) view.findViewById(R.id.card_icon);
            show();
            return view;
        }

        /** Also picks up the account's icon once it has been loaded. */
        public void setCode(int pos, String code) {
            this.code = code;
            show();
        }

        public void setCodeHidden(boolean hidden) {
            codeHidden = hidden;
            show();
        }

        /** The fraction of the step still left, 0..1. */
        public void setProgress(double fraction) {
            progress = fraction;
            show();
        }

        /**
         * Returns null when the holder's list has become shorter than this card's position, so the
         * texts and icon lookup cope with a shrunken list.
         */
        private Account account() {
            int position = getArguments().getInt("position");
            return position < AccountHolder.INSTANCE.getAccounts().size()
                    ? AccountHolder.INSTANCE.getAccounts().get(position) : null;
        }

        private void show() {
            // The setters may run before onCreateView or after the view is gone's fields were
            // never set, so drawing waits until the views are found.
            if (codeView == null) {
                return;
            }
            codeView.setText(code);
            // INVISIBLE hides the ring but keeps its space. The code text is drawn as given, so
            // the caller supplies whatever the hidden code should read.
            ring.setVisibility(codeHidden ? View.INVISIBLE : View.VISIBLE);
            // The fraction is scaled to the bar's maximum: 0.25 with a maximum of 100 sets 25.
            ring.setProgress((int) Math.round(progress * ring.getMax()));
            Account account = account();
            Bitmap icon = account != null ? AccountHolder.INSTANCE.getIcon(account.getUid()) : null;
            // A missing icon leaves the view as it is, so once an icon has been shown it stays,
            // and a later redraw after loading picks it up.
            if (icon != null) {
                iconView.setImageBitmap(icon);
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }
}
