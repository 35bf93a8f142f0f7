package com.renronor.browser.app.wallet;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renronor.browser.app.R;
import com.renronor.browser.app.activities.MainActivity;
import com.renronor.browser.app.fragments.club.DashboardFragment;
import com.renronor.browser.app.fragments.club.WalletFragment;
import com.renronor.browser.app.views.PickerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.renronor.browser.app.AppHarness.*;
import static com.renronor.browser.app.wallet.ClubSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C11: the wallet's balances, amounts, redeeming, the code and the club store. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startServer() {
        backend = startBackend();
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void waitForAmounts(final View wallet) throws Exception {
        idleUntil("the redemption amounts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallet.findViewById(R.id.progressBar).getVisibility() == View.GONE
                        && wallet.findViewById(R.id.picker).getVisibility() == View.VISIBLE
                        && text(wallet, R.id.button_redeem).contains(".");
            }
        });
    }

    @Test
    public void redeemTheChosenAmountShowsTheCodeAndLowersTheBalance() throws Exception {
        MainActivity main = launchBrowser();
        signIn(main);
        final View wallet = openFromMenu(main, R.id.wallet, WalletFragment.class).getView();
        idleUntil("the balances", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.textView_confirmedCoins).equals("£30.30");
            }
        });
        assertEquals("£2.00", text(wallet, R.id.textView_pendingCoins));
        assertEquals("£3.03", text(wallet, R.id.textView_donatedCoins));
        waitForAmounts(wallet);
        PickerView picker = (PickerView) wallet.findViewById(R.id.picker);
        assertEquals(3 + 4, picker.getCount());
        assertEquals("20.00", picker.getSelected());
        assertEquals("Redeem 20.00", text(wallet, R.id.button_redeem));

        wallet.findViewById(R.id.button_redeem).performClick();
        idleUntil("the redemption code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wallet.findViewById(R.id.redemption_code_layout).getVisibility() == View.VISIBLE;
            }
        });
        String code = text(wallet, R.id.textView_redemption_code);
        assertTrue(code, code.matches("RW-[A-Z0-9]{10}"));
        wallet.findViewById(R.id.button_copyCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(main, R.id.button_ham_arrow);
        idleUntil("the lower balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.textView_confirmedCoins).equals("£10.30");
            }
        });
        idleUntil("the amounts left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.button_redeem).equals("Redeem 10.00");
            }
        });
        assertEquals(2 + 4, picker.getCount());
        assertEquals(View.GONE, wallet.findViewById(R.id.redemption_code_layout).getVisibility());
    }
}
