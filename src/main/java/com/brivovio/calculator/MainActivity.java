/*
 * Runs a keypad calculator that keeps each expression as two parallel strings and evaluates it
 * live. One string holds raw tokens (a+ b− c× d÷ e^ S( L) Pπ R%) and the other holds the shown
 * text. Each finished calculation is stored in SharedPreferences as a history list. buttonListener
 * edits both builders at cursorPos, regroups digits through reformatNumber, then calls
 * normalizeExpression, isValidExpression and evaluateExpression in that order before
 * updateDisplayText wraps the text. uiHandler finishes each click by reopening the click gate and
 * restoring key colours. A recorded no-ads purchase hides the banner ad, and a background task
 * compares the installed version with one read from a web page.
 */
package com.brivovio.calculator;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Most state lives in fields, many of them static and public, shared by the inner listeners, the
 * handler, the adapter and the helper methods. onCreate resets most of them. The helper methods
 * pass their results on by writing these fields rather than by returning them, so the order in
 * which they are called matters.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Pool of row objects reused by loadCalcHistory. Slot i gets a new CalcEntry for the i-th id
     * in CalcListSeq, and the same object is appended to calcItems, so the slot index, the calcIds
     * index and the list row position always match.
     */
    public static CalcEntry calcItemArray[] = new CalcEntry[10000];
    public MessageHelper messageHelper;

    /**
     * Rows shown by calcAdapter, oldest first in CalcListSeq order. Only loadCalcHistory changes
     * it: it clears the list, refills it and then calls notifyDataSetChanged.
     */
    public static ArrayList<CalcEntry> calcItems;
    public static CalcListAdapter calcAdapter;

    /**
     * Shows wrappedDisplay. onCreate keeps the soft keyboard from opening for it, so the text only
     * changes through the keypad, and after each key its selection is placed from displayCursor.
     */
    private NoMenuEditText expressionInput;
    /**
     * Shows the live or final result, an error text, or nothing while resultText is null.
     */
    private TextView resultView;

    private LinearLayout resultLayout;
    private LinearLayout decimalLayout;
    private LinearLayout displayLayout;
    private Button allClearButton;
    private Button decimalTopButton;
    private Button decimalBottomButton;
    private Button decimalDigit0Button;
    private Button decimalDigit1Button;
    private Button decimalDigit2Button;
    private Button decimalDigit3Button;
    private Button decimalDigit4Button;
    private Button decimalDigit5Button;
    private Button decimalDigit6Button;
    private Button decimalDigit7Button;
    private Button closeDecimalButton;
    private Button digit0Button;
    private Button doubleZeroButton;
    private Button digit1Button;
    private Button digit2Button;
    private Button digit3Button;
    private Button digit4Button;
    private Button digit5Button;
    private Button digit6Button;
    private Button digit7Button;
    private Button digit8Button;
    private Button digit9Button;
    private Button dotButton;
    private Button addButton;
    private Button subtractButton;
    private Button multiplyButton;
    private Button divideButton;
    private Button percentButton;
    private Button powerButton;
    private Button piButton;
    private Button clearButton;
    private Button openParenButton;
    private Button closeParenButton;
    private Button backspaceButton;
    private Button forwardDeleteButton;
    private Button equalsButton;
    private Button copyButton;

    /**
     * expression is the raw token string that the validation and evaluation steps rewrite in
     * place: π expanded, implicit × added, % replaced, brackets closed. displayExpression is its
     * on-screen twin. Both are re-read from the builders before use, so rewriting them never
     * changes what the user sees.
     */
    private String expression;
    private String displayExpression;
    /**
     * Snapshots of the two builders taken at the start of reformatNumber. getCurrentToken and
     * getNextToken index into these copies, so their positions stay valid while reformatNumber
     * replaces the builders.
     */
    private String editExpression;
    private String editDisplay;
    /**
     * Raw and display character just before the cursor in the snapshots. If it is an operator, a
     * bracket, π, % or '.', the token search starts one place to the left so that the number
     * before that character is picked.
     */
    private String prevChar;
    private String prevDisplayChar;
    /**
     * Raw character that ended the current token on its right, or empty when the token runs to the
     * end of the text. displayOperator is the character at the same index of the display snapshot,
     * for example 'c' and '×'. reformatNumber writes both back between the regrouped numbers.
     */
    private String operatorToken;
    private String displayOperator;
    /**
     * Raw character removed by the last backspace or forward delete. It is cleared at the start of
     * every click, and only the forward-delete comma step in reformatNumber reads it.
     */
    private String lastDeletedText;
    /**
     * Number the cursor is in or just after, as raw text that may hold a leading 'b' for minus and
     * commas; reformatNumber strips the commas before parsing it.
     */
    private String currentNumber;
    private String charBeforeCursor;
    /**
     * Raw characters of the current number that lie before the cursor; the cursor walk in
     * reformatNumber matches these digits against the regrouped number.
     */
    private String numberPrefix;
    private String formattedNumber;
    private String nextToken;
    /**
     * Raw and display text after the regrouped number, or after the next token when that is
     * regrouped too, copied unchanged into the rebuilt builders.
     */
    private String rawSuffix;
    private String displaySuffix;
    private String newRawExpression;
    private String newDisplayExpression;
    /**
     * Value of the innermost bracket group as returned by ExpressionEvaluator.evaluate, which is
     * substituted back into expression.
     */
    private String evalPart;
    /**
     * Current raw and display text with a history result inserted at the cursor as a bracket
     * group.
     */
    private String expressionWithAnswer;
    private String displayWithAnswer;
    /**
     * Lines built so far by updateDisplayText for the raw and the shown text, each ending in a
     * newline.
     */
    private String expressionLines;
    private String displayExpressionLines;
    private String wrappedDisplay;

    /**
     * Code of the key shown as pressed. Each key sets its own code, and it is put back to -1 when
     * message 1 restores the key colours.
     */
    private int lastButtonCode = -1;
    /**
     * Index from which getCurrentToken searches: the cursor itself, or one place before it when an
     * operator-like character precedes the cursor.
     */
    private int tokenIndex;
    private int tokenPos;
    private int cursorIndex;
    /**
     * Cursor index in the wrapped shown text; updateDisplayText raises it by one for each newline
     * inserted at or before it.
     */
    private int displayCursor;
    private int lineStart;
    /**
     * scanStart and scanEnd are reused in several places. getCurrentToken and getNextToken return
     * their token bounds in them, the bracket-counting loops use them as search positions, and
     * evaluateExpression keeps the innermost '(' and ')' in them. A caller must copy out what it
     * needs before the next of these runs, as reformatNumber does into tokenStart and tokenEnd.
     */
    private int scanStart;
    private int scanEnd;
    private int piIndex;
    private int percentIndex;
    /**
     * Bounds of the current number in the edit snapshots. The text before tokenStart and from
     * tokenEnd on is kept, and the span between is replaced by the regrouped number.
     */
    private int tokenStart;
    private int tokenEnd;
    private int nextTokenEnd;
    /**
     * Counts of 'S' and 'L' found by the bracket scans; more 'S' than 'L' leads to closing 'L'
     * characters being appended.
     */
    private int openParenTokens;
    private int closeParenTokens;
    /**
     * Length of the current number before its commas are stripped; updateDisplayText also reuses
     * it for the length of the whole raw expression.
     */
    private int numberLength;
    private int prefixLength;
    /**
     * Length of the regrouped number, compared with numberLength to tell whether a comma was added
     * or removed.
     */
    private int formattedLength;
    /**
     * True when the cursor lies strictly inside the current number, so only the digits before it
     * count for placing the cursor again.
     */
    private boolean cursorInNumber;
    /**
     * Set once the cursor walk in reformatNumber must stop. That happens either when the last
     * digit before the cursor has been found in the regrouped number or when a digit cannot be
     * matched.
     */
    private boolean digitMismatch;
    /**
     * True after '='. The next digit, 00 key or dot then starts a fresh expression, while operator
     * keys clear it and continue from the result.
     */
    private boolean resultShown;
    /**
     * Cursor index just past a bracketed history result inserted into the expression.
     */
    private int cursorAfterAnswer;

    /**
     * Click gate. onClick closes it on entry, and any handled uiHandler message reopens it, so a
     * second tap cannot interleave with one still being processed.
     */
    private boolean clickEnabled;
    /**
     * 1 while the three-second window after a first back press is open, otherwise 0.
     */
    private int backPressCount;

    /**
     * Shared toast and its inner text view, resized to 16 dp each time before showing.
     */
    public static Toast toast;
    public static ViewGroup toastView;
    public static TextView toastText;

    /**
     * normalizeExpression replaces every R with this text, the ÷ token d followed by 100, so 50%
     * evaluates as 50 ÷ 100 = 0.5.
     */
    public static final String percentToken = "d100";
    /**
     * Replaces every P before evaluation. This happens only after the implicit multiplications
     * have been added, so '2P' becomes '2c' followed by this value rather than running digits
     * together.
     */
    public static final String piValue = "3.141592653589793";

    /**
     * Comma-terminated list of saved history ids in insertion order, such as "1000001,1000002,".
     * Saving appends "id," and deleting removes it.
     */
    public static String calcListSeq;
    /**
     * Maps a history row position to its stored id, which is the suffix of that row's C, CC and R
     * keys.
     */
    public static int calcIds[] = new int[10000];
    /**
     * Shown text (from the C key) and result (from the R key) of each history row, filled in row
     * order by loadCalcHistory.
     */
    public static String calcExpressions[] = new String[10000];
    public static String calcResults[] = new String[10000];
    /**
     * Ids obtained by splitting CalcListSeq on commas. String.split drops trailing empty strings,
     * so the final comma adds no empty element.
     */
    public static String calcSeqKeys[] = new String[10000];
    /**
     * Numeric value that applyDecimalPlaces formats when the decimal count changes while a result
     * is showing.
     */
    public static double lastResultValue;
    public static int calcCount;
    /**
     * Last history id handed out. Each '=' increments it before use, and loadCalcHistory reloads
     * it from MaxCalcSeq with a default of 1000000.
     */
    public static int maxCalcSeq;
    public static int baseCalcSeq;
    /**
     * Row tapped in the history list and its stored id, used to read that row's CC, C and R keys.
     */
    public static int selectedCalcSeq;
    /**
     * Row chosen for deletion in the swipe menu. uiHandler message 0 reads it later, so it must
     * not change between sending and handling that message.
     */
    public static int deletePosition;
    public static int selectedPosition;
    /**
     * Mark the current click as a backspace or a forward delete, which makes reformatNumber place
     * the cursor digit by digit instead of by the ±1 comma rule.
     */
    public static boolean lastDeletedLeft;
    public static boolean lastDeletedRight;
    /**
     * True when the current number ends at a decimal point, so the part after it is a fraction
     * that must not be regrouped.
     */
    public static boolean lastOperatorIsDot;
    public static Date appStartDate;
    /**
     * Pattern used both to write the stored dates and, in daysBetween, to parse them back.
     */
    public static SimpleDateFormat dateFormat;
    public static String currentDate;
    /**
     * Value of AppCommentDate: the first launch date, replaced by the current date whenever the
     * review prompt is answered.
     */
    public static String firstLaunchDate;
    /**
     * Set by VersionChecker after more than 31 days. It makes the exit path ask for a review and
     * is cleared once the user answers.
     */
    public static boolean showReviewPrompt;
    /**
     * One preferences file, CalDB, holds the settings (DecimalNo, SKINNO), the purchase flags, the
     * review date and the whole calculation history.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static String evaluatedResult;
    /**
     * Live or final result text; null means nothing to show. The '=' path stores it with the
     * calculation and puts it into the builders.
     */
    public static String resultText;
    /**
     * Number of fraction digits for shown results, 0 to 7, persisted as DecimalNo.
     */
    public static int decimalPlaces;
    public static int skinNo;
    public static String noAdsProductId;
    private String decimalPattern;
    /**
     * Stays false while the decimal panel is up, so message 2 keeps the keypad dimmed. btnDecimal2
     * and btnClose set it true, after which message 2 restores the keypad.
     */
    public static boolean decimalPanelOpen;
    /**
     * While true, every keypad key returns at once, and only the decimal-panel buttons act.
     */
    public static boolean decimalSelectMode;
    /**
     * shortDecimalFormat regroups numbers while editing, with commas and up to seven optional
     * fraction digits, so 1234567.5 becomes 1,234,567.5.
     */
    public static DecimalFormat shortDecimalFormat;
    public static DecimalFormat fixedDecimalFormat;
    /**
     * Formats shown results and history rows with decimalPlaces optional fraction digits.
     */
    public static DecimalFormat displayDecimalFormat;
    /**
     * Flags read by the clear-all wait in uiHandler message 3: resetConfirmed performs the wipe,
     * and resetRequested ends the wait without one.
     */
    public static boolean resetConfirmed;
    public static boolean resetRequested;
    /**
     * 0 lets the click continue to evaluation. A rejected key or a failed step sets it to
     * actionType, so 1 only blanks the live result while 2 shows errorMessage.
     */
    public static int resultState;
    /**
     * Kind of the current key: 0 for clear-all and the panel keys, 1 for edits, 2 for '=', 3 for
     * copy.
     */
    public static int actionType;
    /**
     * 0 shows the banner ad; 1 or more means the no-ads product is owned and the banner is hidden.
     */
    public static int purchaseState;
    public static String toastMessage = "";
    /**
     * Raw text wrapped at the same places as wrappedDisplay; its length bounds the selection
     * placed in the input.
     */
    public static String wrappedExpression = "";
    /**
     * Cursor index shared by both builders. It is valid for both because every edit inserts or
     * removes the same number of characters in each, for example "c7" with "×7".
     */
    public static int cursorPos = 0;
    /**
     * Cursor position to set in the input after wrapping, taken from displayCursor.
     */
    public static int selectionPos = 0;

    private ArrayList purchaseDataList;
    /**
     * Connection to the in-app billing service. billingService is set when the service connects
     * and cleared when it disconnects.
     */
    public static ServiceConnection billingConnection;
    public static Intent billingIntent;
    public static IInAppBillingService billingService;
    /**
     * Token of the last completed purchase, passed with later buy requests.
     */
    public static String purchaseToken = null;
    /**
     * Created in onCreate only when no purchase is recorded, so code that uses it checks for null.
     */
    public static BillingHelper billingHelper;

    /**
     * Ad request extras and the request built from them once in onCreate.
     */
    public static Bundle adExtras;
    public static AdRequest adRequest;
    private AdView adView;

    private ActionBar actionBar;
    private LinearLayout mainLayout;
    private String errorMessage;

    private SwipeMenuListView calcListView;

    private AlertDialog.Builder updateDialogBuilder;
    private String latestVersion;
    private String currentVersion;

    /**
     * Scratch characters shared by the scanning methods; each method sets them before reading.
     */
    private char currentChar;
    private char nextChar;
    /**
     * Looking left from the cursor, any of these ends the number. 'b' and '.' are absent, so a
     * leading minus and a decimal point stay inside the number.
     */
    private char endTokenChars[] = {'a','c','d','e','S','L','P','R'};
    /**
     * Looking right, the number ends at any operator including 'b', or at a decimal point. So once
     * the cursor is next to a point, the integer part and the fraction are separate tokens.
     */
    private char boundaryChars[] = {'a','b','c','d','e','S','L','P','R','.'};
    /**
     * Characters that end the token after an operator; '.' is absent so a fraction stays whole.
     */
    private char operatorChars[] = {'a','b','c','d','e','S','L','P','R'};

    /**
     * Raw and display text being edited. reformatNumber, the '=' path and the history click may
     * replace them with new StringBuilder objects, so references to them must not be kept across
     * those calls.
     */
    private StringBuilder expressionBuilder;
    private StringBuilder displayBuilder;

    Intent webIntent;

    /**
     * Result callback for a purchase flow started by startPurchase. After a successful purchase of
     * noAdsProductId it stores the token, persists purchasedFlag 1 in CalDB, hides the banner and
     * shows a confirmation message.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener()
    {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // savePurchaseToken runs only as part of this condition and always returns true, so it
            // never decides the outcome; the getSku check limits the unlock to the no-ads product.
            if (billingHelper != null && !result.isFailure()
                    && (purchase == null || savePurchaseToken(purchase))
                    && purchase.getSku().equals(noAdsProductId)) {
                purchaseState = 1;
                prefsEditor.putInt("purchasedFlag", purchaseState);
                prefsEditor.commit();
                adView.setVisibility(android.view.View.GONE);
                messageHelper.showMessage(getResources().getString(R.string.ma_startad), "", 0);
            }
        }
    };

    /**
     * Created without a looper argument on the main thread, so it handles messages on the UI
     * thread after the current click handler returns. Codes: 0 deletes a history row, 1 restores
     * key looks, 2 runs decimal-panel dimming, 3 waits for clear-all, 5 shows the update dialog, 9
     * ends the back-press window.
     */
    Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Runnable runnable;
            switch (msg.what) {
                case 0:
                    // Deletes the row chosen in the swipe menu. Its id is removed from CalcListSeq
                    // (each id is stored followed by a comma), its CC, C and R keys are dropped,
                    // and the reload shifts every later row up one position.
                    String calcId = String.valueOf(calcIds[deletePosition]);
                    calcListSeq = prefs.getString("CalcListSeq", "");
                    calcListSeq = calcListSeq.replace(calcId + ",", "");
                    prefsEditor.putString("CalcListSeq", calcListSeq);
                    prefsEditor.remove("CC" + String.valueOf(calcIds[deletePosition]));
                    prefsEditor.remove("C" + String.valueOf(calcIds[deletePosition]));
                    prefsEditor.remove("R" + String.valueOf(calcIds[deletePosition]));
                    prefsEditor.commit();
                    loadCalcHistory();
                    break;
                case 1:
                    // Key-release effect. The pressed key was given the n_bg1 background and white
                    // text; here every keypad key gets its normal background and text colour back.
                    runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            digit0Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit1Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit2Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit3Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit4Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit5Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit6Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit7Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit8Button.setBackgroundResource(R.drawable.n_bg0_light);
                            digit9Button.setBackgroundResource(R.drawable.n_bg0_light);
                            doubleZeroButton.setBackgroundResource(R.drawable.n_bg0_light);
                            addButton.setBackgroundResource(R.drawable.n_bg0_dark);
                            subtractButton.setBackgroundResource(R.drawable.n_bg0_dark);
                            multiplyButton.setBackgroundResource(R.drawable.n_bg0_dark);
                            divideButton.setBackgroundResource(R.drawable.n_bg0_dark);
                            dotButton.setBackgroundResource(R.drawable.n_bg0_light);
                            openParenButton.setBackgroundResource(R.drawable.n_bg0_dark);
                            closeParenButton.setBackgroundResource(R.drawable.n_bg0_dark);
                            equalsButton.setBackgroundResource(R.drawable.n_bg0_eq);
                            digit0Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit1Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit7Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit6Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit5Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit4Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit3Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit2Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit8Button.setTextColor(getResources().getColor(R.color.TextColor));
                            digit9Button.setTextColor(getResources().getColor(R.color.TextColor));
                            doubleZeroButton.setTextColor(getResources().getColor(R.color.TextColor));
                            subtractButton.setTextColor(getResources().getColor(R.color.TextColor));
                            multiplyButton.setTextColor(getResources().getColor(R.color.TextColor));
                            divideButton.setTextColor(getResources().getColor(R.color.TextColor));
                            dotButton.setTextColor(getResources().getColor(R.color.TextColor));
                            percentButton.setTextColor(getResources().getColor(R.color.TextColor));
                            powerButton.setTextColor(getResources().getColor(R.color.TextColor));
                            addButton.setTextColor(getResources().getColor(R.color.TextColor));
                            piButton.setTextColor(getResources().getColor(R.color.TextColor));
                            backspaceButton.setTextColor(getResources().getColor(R.color.TextColor));
                            forwardDeleteButton.setTextColor(getResources().getColor(R.color.TextColor));
                            closeParenButton.setTextColor(getResources().getColor(R.color.TextColor));
                            openParenButton.setTextColor(getResources().getColor(R.color.TextColor));
                            equalsButton.setTextColor(getResources().getColor(R.color.colorWhite));
                            clearButton.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            copyButton.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            lastButtonCode = -1;
                        }
                    };
                    // The 100 ms delay keeps the pressed look visible briefly, but clickEnabled is
                    // reopened right away at the end of handleMessage, not when this runnable
                    // runs.
                    new Handler().postDelayed(runnable, 100);
                    break;
                case 2:
                    // While decimalPanelOpen is false, the keypad is drawn at half alpha and the
                    // message re-posts itself every 100 ms. Once a close key sets decimalPanelOpen
                    // true, the next run restores full alpha and clears both panel flags, which
                    // makes the keypad usable again.
                    if (decimalPanelOpen) {
                        uiHandler.removeMessages(2);
                        expressionInput.setAlpha(1);
                        expressionInput.setVisibility(View.VISIBLE);
                        doubleZeroButton.setAlpha(1);
                        doubleZeroButton.setVisibility(View.VISIBLE);
                        digit0Button.setAlpha(1);
                        digit0Button.setVisibility(View.VISIBLE);
                        digit1Button.setAlpha(1);
                        digit1Button.setVisibility(View.VISIBLE);
                        digit2Button.setAlpha(1);
                        digit2Button.setVisibility(View.VISIBLE);
                        digit3Button.setAlpha(1);
                        digit3Button.setVisibility(View.VISIBLE);
                        digit4Button.setAlpha(1);
                        digit4Button.setVisibility(View.VISIBLE);
                        digit5Button.setAlpha(1);
                        digit5Button.setVisibility(View.VISIBLE);
                        digit6Button.setAlpha(1);
                        digit6Button.setVisibility(View.VISIBLE);
                        digit7Button.setAlpha(1);
                        digit7Button.setVisibility(View.VISIBLE);
                        digit8Button.setAlpha(1);
                        digit8Button.setVisibility(View.VISIBLE);
                        digit9Button.setAlpha(1);
                        digit9Button.setVisibility(View.VISIBLE);
                        dotButton.setAlpha(1);
                        dotButton.setVisibility(View.VISIBLE);
                        addButton.setAlpha(1);
                        addButton.setVisibility(View.VISIBLE);
                        subtractButton.setAlpha(1);
                        subtractButton.setVisibility(View.VISIBLE);
                        multiplyButton.setAlpha(1);
                        multiplyButton.setVisibility(View.VISIBLE);
                        divideButton.setAlpha(1);
                        divideButton.setVisibility(View.VISIBLE);
                        powerButton.setAlpha(1);
                        powerButton.setVisibility(View.VISIBLE);
                        percentButton.setAlpha(1);
                        percentButton.setVisibility(View.VISIBLE);
                        piButton.setAlpha(1);
                        piButton.setVisibility(View.VISIBLE);
                        clearButton.setAlpha(1);
                        clearButton.setVisibility(View.VISIBLE);
                        openParenButton.setAlpha(1);
                        openParenButton.setVisibility(View.VISIBLE);
                        closeParenButton.setAlpha(1);
                        closeParenButton.setVisibility(View.VISIBLE);
                        backspaceButton.setAlpha(1);
                        backspaceButton.setVisibility(View.VISIBLE);
                        forwardDeleteButton.setAlpha(1);
                        forwardDeleteButton.setVisibility(View.VISIBLE);
                        equalsButton.setAlpha(1);
                        equalsButton.setVisibility(View.VISIBLE);
                        copyButton.setAlpha(1);
                        copyButton.setVisibility(View.VISIBLE);
                        decimalPanelOpen = false;
                        decimalSelectMode = false;
                    } else {
                        expressionInput.setAlpha(0.5f);
                        expressionInput.setVisibility(View.VISIBLE);
                        doubleZeroButton.setAlpha(0.5f);
                        doubleZeroButton.setVisibility(View.VISIBLE);
                        digit0Button.setAlpha(0.5f);
                        digit0Button.setVisibility(View.VISIBLE);
                        digit1Button.setAlpha(0.5f);
                        digit1Button.setVisibility(View.VISIBLE);
                        digit2Button.setAlpha(0.5f);
                        digit2Button.setVisibility(View.VISIBLE);
                        digit3Button.setAlpha(0.5f);
                        digit3Button.setVisibility(View.VISIBLE);
                        digit4Button.setAlpha(0.5f);
                        digit4Button.setVisibility(View.VISIBLE);
                        digit5Button.setAlpha(0.5f);
                        digit5Button.setVisibility(View.VISIBLE);
                        digit6Button.setAlpha(0.5f);
                        digit6Button.setVisibility(View.VISIBLE);
                        digit7Button.setAlpha(0.5f);
                        digit7Button.setVisibility(View.VISIBLE);
                        digit8Button.setAlpha(0.5f);
                        digit8Button.setVisibility(View.VISIBLE);
                        digit9Button.setAlpha(0.5f);
                        digit9Button.setVisibility(View.VISIBLE);
                        dotButton.setAlpha(0.5f);
                        dotButton.setVisibility(View.VISIBLE);
                        addButton.setAlpha(0.5f);
                        addButton.setVisibility(View.VISIBLE);
                        subtractButton.setAlpha(0.5f);
                        subtractButton.setVisibility(View.VISIBLE);
                        multiplyButton.setAlpha(0.5f);
                        multiplyButton.setVisibility(View.VISIBLE);
                        divideButton.setAlpha(0.5f);
                        divideButton.setVisibility(View.VISIBLE);
                        powerButton.setAlpha(0.5f);
                        powerButton.setVisibility(View.VISIBLE);
                        percentButton.setAlpha(0.5f);
                        percentButton.setVisibility(View.VISIBLE);
                        piButton.setAlpha(0.5f);
                        piButton.setVisibility(View.VISIBLE);
                        clearButton.setAlpha(0.5f);
                        clearButton.setVisibility(View.VISIBLE);
                        openParenButton.setAlpha(0.5f);
                        openParenButton.setVisibility(View.VISIBLE);
                        closeParenButton.setAlpha(0.5f);
                        closeParenButton.setVisibility(View.VISIBLE);
                        backspaceButton.setAlpha(0.5f);
                        backspaceButton.setVisibility(View.VISIBLE);
                        forwardDeleteButton.setAlpha(0.5f);
                        forwardDeleteButton.setVisibility(View.VISIBLE);
                        equalsButton.setAlpha(0.5f);
                        equalsButton.setVisibility(View.VISIBLE);
                        copyButton.setAlpha(0.5f);
                        copyButton.setVisibility(View.VISIBLE);
                        // Removing pending copies first keeps at most one poll queued, even if
                        // btnDecimal1 is pressed again while the panel is up.
                        uiHandler.removeMessages(2);
                        uiHandler.sendEmptyMessageDelayed(2, 100);
                    }
                    break;
                case 3:
                    // Clear-all wait, started by ibDelete. While neither flag is set it re-posts
                    // itself every 100 ms. resetRequested true ends the wait without changes;
                    // resetConfirmed true wipes CalDB and the current expression.
                    if (!resetRequested) {
                        if (resetConfirmed) {
                            // delete all stored calculations
                            prefsEditor.clear();
                            prefsEditor.commit();
                            // reopen the preferences and keep the settings
                            prefs = getSharedPreferences("CalDB", MODE_PRIVATE);
                            prefsEditor = prefs.edit();
                            // clear() removed every key, so decimalPlaces and skinNo are written
                            // back from memory. purchasedFlag, AppCommentDate and MaxCalcSeq are
                            // not, so loadCalcHistory falls back to 1000000 and the next saved
                            // calculation gets id 1000001.
                            prefsEditor.putInt("DecimalNo", decimalPlaces);
                            prefsEditor.putInt("SKINNO", skinNo);
                            prefsEditor.commit();
                            // reload the history list
                            loadCalcHistory();
                            // clear the display
                            expression = "";
                            displayExpression = "";
                            resultText = null;
                            // New empty builders and cursor 0 put the text, the result and the
                            // caret back into the state onCreate starts with.
                            expressionBuilder = new StringBuilder(expression);
                            displayBuilder = new StringBuilder(displayExpression);
                            expressionInput.setText(displayExpression);
                            resultView.setText(resultText);
                            cursorPos = 0;
                            expressionInput.setSelection(cursorPos);
                            expressionInput.setText(displayBuilder.toString());
                            resultView.setText(resultText);
                        } else {
                            // wait for the reset confirmation
                            uiHandler.removeMessages(3);
                            uiHandler.sendEmptyMessageDelayed(3, 100);
                        }
                    }
                    break;
                // Shows the same non-cancelable update dialog as VersionChecker.onPostExecute; its
                // only button opens the app_url page and finishes the activity.
                case 5:
                    updateDialogBuilder
                            .setMessage(getResources().getString(R.string.version_update))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.go_update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = updateDialogBuilder.create();
                    alertDialog.setTitle(getResources().getString(R.string.checkbox));
                    alertDialog.show();
                    break;
                // Arrives three seconds after a first back press; clearing the count means the
                // next back press only shows the reminder toast again.
                case 9:
                    backPressCount = 0;
                    break;
                default:
                    break;
            }
            // Runs for every message, known code or not, so the gate closed by onClick also
            // reopens after messages other than 1.
            clickEnabled = true;
        }
    };

    // swipe menu with a delete item
    SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator()
    {
        @Override
        public void create(SwipeMenu menu)
        {
            // Only this one item is added, so the menu click listener in onCreate only ever sees
            // index 0, which it treats as delete.
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                getApplicationContext());
            deleteItem.setTitle("delete");
            deleteItem.setWidth(230);
            deleteItem.setTitleSize(16);
            deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.colorOrange)));
            deleteItem.setTitleColor(getResources().getColor(R.color.colorWhite));
            menu.addMenuItem(deleteItem);
        }
    };

    // keypad listener
    View.OnClickListener buttonListener = new View.OnClickListener()
    {
        // Handles every key with one switch on the view id. Each case either edits both builders
        // at cursorPos or rejects the key by setting resultState to actionType. Then, unless the
        // decimal panel is in use, the expression is evaluated live, stored on '=' and painted,
        // and message 1 is sent to restore the key and reopen the gate.
        @Override
        public void onClick(View v)
        {
            // ignore clicks until the previous one has been handled
            if (clickEnabled)
                clickEnabled = false;
            else
                return;

            // Fresh string copies of both builders for this click; charBeforeCursor below is taken
            // from the raw copy.
            expression = expressionBuilder.toString();
            displayExpression = displayBuilder.toString();
            // Per-click flags start cleared. resultState 0 lets evaluation run unless a case
            // rejects the key, and the delete flags tell reformatNumber whether to use its cursor
            // walk.
            resultState = 0;
            lastDeletedLeft = false;
            lastDeletedRight = false;
            lastDeletedText = "";
            actionType = 0;
            // Raw token just before the cursor, or empty at the start of the text. Each key case
            // compares it with the operator letters to decide whether the key is allowed there or
            // needs an implicit 0 or ×.
            if (cursorPos > 0 && cursorPos <= expression.length())
                charBeforeCursor = expression.substring(cursorPos-1, cursorPos);
            else
                charBeforeCursor = "";
            switch (v.getId())
            {
                // Clear-all request. Message 3 is queued first but handled only after this click
                // returns, when both flags below are already false, so the handler starts waiting.
                // actionType stays 0, so the current expression still passes through live
                // evaluation below.
                case R.id.ibDelete:
                    uiHandler.sendEmptyMessage(3);
                    resetConfirmed = false;
                    resetRequested = false;
                    toastMessage = getResources().getString(R.string.ma_alldelete);
                    messageHelper.showMessage(toastMessage, "", 2);
                    break;
                // Empties both builders; resultState is set to 1 so evaluation is skipped and only
                // the empty text is painted.
                case R.id.btnDelete:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 51;
                    clearButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    expressionBuilder.delete(0, expressionBuilder.length());
                    displayBuilder.delete(0, displayBuilder.length());
                    resultState = actionType;
                    cursorPos = 0;
                    break;
                // Opens the decimal-place panel. The input loses focus and touch focus so the
                // D0–D7 buttons can take it, the button matching decimalPlaces is focused and
                // accented, and the panel replaces the result line.
                case R.id.btnDecimal1:
                    expressionInput.clearFocus();
                    expressionInput.setFocusableInTouchMode(false);
                    switch (decimalPlaces) {
                        case 0:
                            decimalDigit0Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 1:
                            decimalDigit1Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 2:
                            decimalDigit2Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 3:
                            decimalDigit3Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 4:
                            decimalDigit4Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 5:
                            decimalDigit5Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 6:
                            decimalDigit6Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            break;
                        case 7:
                            decimalDigit7Button.requestFocus();
                            decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            decimalDigit7Button.setTextColor(getResources().getColor(R.color.colorAccent));
                            break;
                    }
                    // decimalSelectMode makes every keypad key return at once. decimalPanelOpen
                    // false keeps message 2 dimming the keypad until a close key sets it true.
                    decimalPanelOpen = false;
                    decimalSelectMode = true;
                    uiHandler.sendEmptyMessage(2);
                    decimalLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.INVISIBLE);
                    break;
                // Copies "shown expression = result" to the clipboard when a result exists.
                // Otherwise the generic error text is set here and later shown on the result line
                // instead of a toast.
                case R.id.btnCopy:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 52;
                    actionType = 3; // copy to clip board
                    copyButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    if (resultText == null) {
                        errorMessage = getResources().getString(R.string.mm_something_error);
                    } else {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("calc", displayBuilder.toString() + " = " + resultView.getText());
                        clipboard.setPrimaryClip(clip);
                        errorMessage = getResources().getString(R.string.mm_copy);
                    }
                    break;
                // Closes the panel. Setting decimalPanelOpen true lets the running message 2
                // restore the keypad and clear decimalSelectMode on its next 100 ms tick; until
                // then keypad keys are still ignored.
                case R.id.btnDecimal2:
                    decimalPanelOpen = true;
                    decimalLayout.setVisibility(View.INVISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    expressionInput.setFocusableInTouchMode(true);
                    expressionInput.requestFocus();
                    break;
                // Each of the D0–D7 keys works the same way. It stores its digit count,
                // applyDecimalPlaces persists it and reformats the shown result, both panel labels
                // show D.P plus the count, and only this key stays accented.
                case R.id.btnD0:
                    decimalPlaces = 0;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit0Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD1:
                    decimalPlaces = 1;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit1Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD2:
                    decimalPlaces = 2;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit2Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD3:
                    decimalPlaces = 3;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit3Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD4:
                    decimalPlaces = 4;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit4Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD5:
                    decimalPlaces = 5;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit5Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD6:
                    decimalPlaces = 6;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit6Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    break;
                case R.id.btnD7:
                    decimalPlaces = 7;
                    applyDecimalPlaces();
                    decimalTopButton.setText("D.P" + decimalPlaces);
                    decimalBottomButton.setText("D.P" + decimalPlaces);
                    decimalDigit7Button.requestFocus();
                    decimalDigit0Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit1Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit2Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit3Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit4Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit5Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit6Button.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    decimalDigit7Button.setTextColor(getResources().getColor(R.color.colorAccent));
                    break;
                // Same as btnDecimal2: the panel closes, and the keypad becomes usable once
                // message 2 notices.
                case R.id.btnClose:
                    decimalPanelOpen = true;
                    decimalLayout.setVisibility(View.INVISIBLE);
                    resultLayout.setVisibility(View.VISIBLE);
                    expressionInput.setFocusableInTouchMode(true);
                    expressionInput.requestFocus();
                    break;
                // % key: allowed only right after a digit or comma. At the start, or after any
                // operator, bracket, π, % or '.', nothing is inserted and only the live result is
                // blanked.
                case R.id.btnPer:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 32;
                    percentButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") || charBeforeCursor.equals("b") ||
                            charBeforeCursor.equals("c") || charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("R") || charBeforeCursor.equals("S") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("."))))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    // The raw R becomes "d100" in normalizeExpression, so "50%" evaluates as 50 ÷
                    // 100 = 0.5.
                    expressionBuilder.insert(cursorPos, "R");
                    displayBuilder.insert(cursorPos, "%");
                    cursorPos++;
                    // A false return only suppresses the live result for this key; the inserted
                    // characters stay in both builders.
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // ^ key: rejected at the start and after + − × ÷ ^ '(' or '.'. It is allowed after
                // a digit, π, ')' or %, as in "(2)^3".
                case R.id.btnPow:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 33;
                    powerButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") || charBeforeCursor.equals("b") ||
                            charBeforeCursor.equals("c") || charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("S") ||
                            charBeforeCursor.equals("."))))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    expressionBuilder.insert(cursorPos, "e");
                    displayBuilder.insert(cursorPos, "^");
                    cursorPos++;
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // π key: rejected after π, ')', % or '.'. After a digit it is allowed, and
                // normalizeExpression later inserts the ×, so "2π" is computed as 2 × π.
                case R.id.btnPi:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 34;
                    piButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") || charBeforeCursor.equals("L") ||
                            charBeforeCursor.equals("R") || charBeforeCursor.equals(".")))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    expressionBuilder.insert(cursorPos, "P");
                    displayBuilder.insert(cursorPos, "π");
                    cursorPos++;
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // Backspace removes the character before the cursor from both builders at the same
                // index, keeping them aligned. It marks lastDeletedLeft so reformatNumber can
                // place the cursor correctly around commas.
                case R.id.btnDel:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 41;
                    backspaceButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    // At cursor 0 nothing is removed and resultState stays 0, so the unchanged
                    // expression is simply evaluated again.
                    if (cursorPos != 0) {
                        if (cursorPos > 0) {
                            lastDeletedText = expressionBuilder.substring(cursorPos-1, cursorPos);
                            expressionBuilder.deleteCharAt(cursorPos-1);
                            displayBuilder.deleteCharAt(cursorPos-1);
                            cursorPos--;
                        }
                        lastDeletedLeft = true;
                        if (!reformatNumber()) {
                            resultState = actionType;
                            resultText = null;
                        }
                    }
                    break;
                // Forward delete removes the character at the cursor, and the cursor index stays
                // put. At the end of the text nothing changes.
                case R.id.btnDelF:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 42;
                    forwardDeleteButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos != expressionBuilder.length()) {
                        lastDeletedText = expressionBuilder.substring(cursorPos, cursorPos+1);
                        expressionBuilder.deleteCharAt(cursorPos);
                        displayBuilder.deleteCharAt(cursorPos);
                        lastDeletedRight = true;
                        if (!reformatNumber()) {
                            resultState = actionType;
                            resultText = null;
                        }
                    }
                    break;
                // Digit keys 0–9 share one pattern: highlight the key, start over if the last key
                // was '=', add an implicit × after π, ')' or %, insert the digit at the cursor,
                // then regroup the number.
                case R.id.btn7:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 7;
                    digit7Button.setBackgroundResource(R.drawable.n_bg1);
                    digit7Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    // After '=' the builders hold the previous result. A digit replaces it with a
                    // fresh expression, whereas operator keys only clear resultShown and extend
                    // the result.
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    // After π, ')' or %, the digit gets a 'c'/'×' in front: π followed by 7
                    // becomes "π×7", and the cursor moves by two.
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c7");
                        displayBuilder.insert(cursorPos, "×7");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "7");
                        displayBuilder.insert(cursorPos, "7");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn8:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 8;
                    digit8Button.setBackgroundResource(R.drawable.n_bg1);
                    digit8Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L")|| charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c8");
                        displayBuilder.insert(cursorPos, "×8");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "8");
                        displayBuilder.insert(cursorPos, "8");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn9:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 9;
                    digit9Button.setBackgroundResource(R.drawable.n_bg1);
                    digit9Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L")|| charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c9");
                        displayBuilder.insert(cursorPos, "×9");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "9");
                        displayBuilder.insert(cursorPos, "9");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // × key: rejected at the start or right after + − × ÷ ^ or '('. After a bare '.'
                // it first adds 0, so "3." followed by × gives "3.0×". The ÷, + and ')' keys
                // follow the same rules.
                case R.id.btnMul:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 23;
                    multiplyButton.setBackgroundResource(R.drawable.n_bg1);
                    multiplyButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") ||
                            charBeforeCursor.equals("b") || charBeforeCursor.equals("c") ||
                            charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("S"))))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    else if (cursorPos > 0 && charBeforeCursor.equals("."))
                    {
                        expressionBuilder.insert(cursorPos, "0c");
                        displayBuilder.insert(cursorPos, "0×");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "c");
                        displayBuilder.insert(cursorPos, "×");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btnDiv:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 24;
                    divideButton.setBackgroundResource(R.drawable.n_bg1);
                    divideButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") ||
                            charBeforeCursor.equals("b") || charBeforeCursor.equals("c") ||
                            charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("S"))))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    else if (cursorPos > 0 && charBeforeCursor.equals("."))
                    {
                        expressionBuilder.insert(cursorPos, "0d");
                        displayBuilder.insert(cursorPos, "0÷");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "d");
                        displayBuilder.insert(cursorPos, "÷");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn4:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 4;
                    digit4Button.setBackgroundResource(R.drawable.n_bg1);
                    digit4Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c4");
                        displayBuilder.insert(cursorPos, "×4");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "4");
                        displayBuilder.insert(cursorPos, "4");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn5:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 5;
                    digit5Button.setBackgroundResource(R.drawable.n_bg1);
                    digit5Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c5");
                        displayBuilder.insert(cursorPos, "×5");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "5");
                        displayBuilder.insert(cursorPos, "5");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn6:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 6;
                    digit6Button.setBackgroundResource(R.drawable.n_bg1);
                    digit6Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c6");
                        displayBuilder.insert(cursorPos, "×6");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "6");
                        displayBuilder.insert(cursorPos, "6");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btnAdd:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 21;
                    addButton.setBackgroundResource(R.drawable.n_bg1);
                    addButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") ||
                            charBeforeCursor.equals("b") || charBeforeCursor.equals("c") ||
                            charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("S"))))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    else if (cursorPos > 0 && charBeforeCursor.equals("."))
                    {
                        expressionBuilder.insert(cursorPos, "0a");
                        displayBuilder.insert(cursorPos, "0+");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "a");
                        displayBuilder.insert(cursorPos, "+");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // − key: unlike the other operators it is allowed at the start and after '(' as a
                // leading sign. After + − × ÷ ^ it opens a bracket, so "5×" followed by − shows
                // "5×(-".
                case R.id.btnSub:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 22;
                    subtractButton.setBackgroundResource(R.drawable.n_bg1);
                    subtractButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos > 0 && (charBeforeCursor.equals("a") ||
                            charBeforeCursor.equals("b") || charBeforeCursor.equals("c") ||
                            charBeforeCursor.equals("d") || charBeforeCursor.equals("e")))
                    {
                        // a minus after an operator opens a negative term in parentheses
                        expressionBuilder.insert(cursorPos, "Sb");
                        displayBuilder.insert(cursorPos, "(-");
                        cursorPos += 2;
                        // This break skips reformatNumber. The live evaluation below then fails
                        // because "(-" has nothing after it, so the result line stays blank.
                        break;
                    }
                    else if (cursorPos > 0 && charBeforeCursor.equals("."))
                    {
                        expressionBuilder.insert(cursorPos, "0b");
                        displayBuilder.insert(cursorPos, "0-");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "b");
                        displayBuilder.insert(cursorPos, "-");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn1:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 1;
                    digit1Button.setBackgroundResource(R.drawable.n_bg1);
                    digit1Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c1");
                        displayBuilder.insert(cursorPos, "×1");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "1");
                        displayBuilder.insert(cursorPos, "1");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn2:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 2;
                    digit2Button.setBackgroundResource(R.drawable.n_bg1);
                    digit2Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c2");
                        displayBuilder.insert(cursorPos, "×2");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "2");
                        displayBuilder.insert(cursorPos, "2");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn3:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 3;
                    digit3Button.setBackgroundResource(R.drawable.n_bg1);
                    digit3Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c3");
                        displayBuilder.insert(cursorPos, "×3");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "3");
                        displayBuilder.insert(cursorPos, "3");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // ( key: after π, ')' or % it inserts an implicit "×(". After a digit it inserts a
                // plain '(' and normalizeExpression adds the × when evaluating.
                case R.id.btnParenthesisL:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 35;
                    openParenButton.setBackgroundResource(R.drawable.n_bg1);
                    openParenButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("R") || charBeforeCursor.equals("L")))
                    {
                        expressionBuilder.insert(cursorPos, "cS");
                        displayBuilder.insert(cursorPos, "×(");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "S");
                        displayBuilder.insert(cursorPos, "(");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btnParenthesisR:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 36;
                    closeParenButton.setBackgroundResource(R.drawable.n_bg1);
                    closeParenButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") ||
                            charBeforeCursor.equals("b") || charBeforeCursor.equals("c") ||
                            charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("S"))))
                    {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    else if (cursorPos > 0 && charBeforeCursor.equals("."))
                    {
                        expressionBuilder.insert(cursorPos, "0L");
                        displayBuilder.insert(cursorPos, "0)");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "L");
                        displayBuilder.insert(cursorPos, ")");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                case R.id.btn0:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 0;
                    digit0Button.setBackgroundResource(R.drawable.n_bg1);
                    digit0Button.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c0");
                        displayBuilder.insert(cursorPos, "×0");
                        cursorPos += 2;
                    }
                    else
                    {
                        expressionBuilder.insert(cursorPos, "0");
                        displayBuilder.insert(cursorPos, "0");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // 00 key: only continues a number, after a digit, comma or '.'. At the start or
                // after any operator, bracket, π or %, it is ignored, so a number cannot begin
                // with 00.
                case R.id.btn00:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 10;
                    doubleZeroButton.setBackgroundResource(R.drawable.n_bg1);
                    doubleZeroButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    if (resultShown) {
                        expression = "";
                        displayExpression = "";
                        expressionBuilder = new StringBuilder(expression);
                        displayBuilder = new StringBuilder(displayExpression);
                        cursorPos = 0;
                        charBeforeCursor = "";
                        resultShown = false;
                    }
                    if (cursorPos != 0 && !charBeforeCursor.equals("a") && !charBeforeCursor.equals("b") &&
                            !charBeforeCursor.equals("c") && !charBeforeCursor.equals("d") && !charBeforeCursor.equals("e") &&
                            !charBeforeCursor.equals("R") && !charBeforeCursor.equals("P") &&
                            !charBeforeCursor.equals("S") && !charBeforeCursor.equals("L"))
                    {
                        expressionBuilder.insert(cursorPos, "00");
                        displayBuilder.insert(cursorPos, "00");
                        cursorPos += 2;
                        if (!reformatNumber()) {
                            resultState = actionType;
                            resultText = null;
                            break;
                        }
                        break;
                    }
                    resultState = actionType;
                    resultText = null;
                    break;
                // Decimal point: at the start or after an operator or '(' it is written as "0.",
                // and after π, ')' or % as "×0.". Directly after another '.' it is ignored;
                // otherwise a plain '.' is inserted.
                case R.id.btnDot:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 31;
                    dotButton.setBackgroundResource(R.drawable.n_bg1);
                    dotButton.setTextColor(Color.WHITE);
                    actionType = 1;
                    resultText = null;
                    resultShown = false;
                    if (cursorPos == 0 || (cursorPos > 0 && (charBeforeCursor.equals("a") ||
                            charBeforeCursor.equals("b") || charBeforeCursor.equals("c") ||
                            charBeforeCursor.equals("d") || charBeforeCursor.equals("e") ||
                            charBeforeCursor.equals("S"))))
                    {
                        expressionBuilder.insert(cursorPos, "0.");
                        displayBuilder.insert(cursorPos, "0.");
                        cursorPos += 2;
                    }
                    else if (cursorPos > 0 && (charBeforeCursor.equals("P") ||
                            charBeforeCursor.equals("L") || charBeforeCursor.equals("R")))
                    {
                        expressionBuilder.insert(cursorPos, "c0.");
                        displayBuilder.insert(cursorPos, "×0.");
                        cursorPos += 3;
                    }
                    else
                    {
                        // A point typed into a number that already has one is merged by
                        // reformatNumber, which keeps only the new point: "12.5" followed by '.'
                        // becomes "125.".
                        if (cursorPos > 0 && charBeforeCursor.equals("."))
                        {
                            resultState = actionType;
                            resultText = null;
                            break;
                        }
                        expressionBuilder.insert(cursorPos, ".");
                        displayBuilder.insert(cursorPos, ".");
                        cursorPos++;
                    }
                    if (!reformatNumber()) {
                        resultState = actionType;
                        resultText = null;
                        break;
                    }
                    break;
                // = key: actionType 2 makes the code below evaluate, save the calculation and put
                // the result into the builders; resultShown makes the next digit start over.
                case R.id.btnEql:
                    if (decimalSelectMode) {
                        clickEnabled = true;
                        return;
                    }
                    lastButtonCode = 53;
                    equalsButton.setBackgroundResource(R.drawable.n_bg1_eq);
                    equalsButton.setTextColor(Color.WHITE);
                    actionType = 2; // calculate
                    resultShown = true;
                    resultText = null;
                    // Set in advance so that a failure in any evaluation step shows this text on
                    // the result line.
                    errorMessage = getResources().getString(R.string.mm_something_error);
                    break;
            }
            // decimal place selection is open
            if (decimalSelectMode) {
                // The panel keys end here without repainting and without message 1, so the gate is
                // reopened directly.
                clickEnabled = true;
                return;
            }

            // calculate if no error
            if (resultState == 0 && actionType <= 2) {
                // Live evaluation for edits, '=' and the clear-all key. normalizeExpression must
                // run first, because it closes brackets, expands π and % and adds implicit ×.
                // isValidExpression then rejects bad operator sequences, and only after that does
                // evaluateExpression compute resultText. These steps work on the expression field,
                // so the shown text is not changed by them.
                expression = expressionBuilder.toString();
                displayExpression = displayBuilder.toString();
                if (!normalizeExpression()) {
                    resultState = actionType;
                    resultText = null;
                }
                else if (!isValidExpression()) {
                    resultState = actionType;
                    resultText = null;
                }
                else if (!evaluateExpression()) {
                    resultState = actionType;
                    resultText = null;
                }
            }

            // store the calculation, if "=" pushed
            if (resultState == 0 && actionType == 2) {
                // count "(" and ")"
                expression = expressionBuilder.toString();
                // Brackets are counted again on the builders because normalizeExpression only
                // closed them on its own copy. The saved text gets the same closing characters, so
                // "(2+3" is stored as "(2+3)".
                openParenTokens = 0;
                closeParenTokens = 0;
                scanStart = expression.indexOf("S");
                while (scanStart > -1 && scanStart < expression.length()) {
                    openParenTokens++;
                    scanStart = expression.indexOf("S", scanStart + 1);
                }
                scanEnd = expression.indexOf("L");
                while (scanEnd > -1 && scanEnd < expression.length()) {
                    closeParenTokens++;
                    scanEnd = expression.indexOf("L", scanEnd + 1);
                }
                // if more "(" than ")" then add corresponding number of ")"
                if (openParenTokens != closeParenTokens && openParenTokens > closeParenTokens) {
                    for (int i=closeParenTokens; i<openParenTokens; i++) {
                        expressionBuilder.append("L");
                        displayBuilder.append(")");
                    }
                }
                // Each saved calculation takes the next id. CalcListSeq gets "id," appended, and
                // the CC (raw), C (shown) and R (result) keys are written, for example key
                // C1000001 holding the shown text, " = " and the result.
                maxCalcSeq++;
                calcListSeq = prefs.getString("CalcListSeq", "");
                calcListSeq = calcListSeq + String.valueOf(maxCalcSeq) + ",";
                prefsEditor.putString("CalcListSeq", calcListSeq);
                prefsEditor.putString("CC" + String.valueOf(maxCalcSeq), expressionBuilder.toString() + " = " + resultText);
                prefsEditor.putString("C" + String.valueOf(maxCalcSeq), displayBuilder.toString() + " = " + resultText);
                prefsEditor.putString("R" + String.valueOf(maxCalcSeq), resultText);
                prefsEditor.putInt("MaxCalcSeq", maxCalcSeq);
                prefsEditor.commit();
                // Reloading rebuilds the rows and the row-to-id map; scrolling to the last row
                // shows the new entry, since new ids are appended at the end.
                loadCalcHistory();
                calcListView.setSelection(calcAdapter.getCount()-1);
                // The builders are replaced by the result so the next operator continues from it.
                // '-' becomes 'b' in the raw copy only, which keeps both copies the same length,
                // and the cursor goes to the end.
                expressionBuilder.delete(0, expressionBuilder.length());
                displayBuilder.delete(0, displayBuilder.length());
                expressionBuilder.append(resultText.replaceAll("-", "b"));
                displayBuilder.append(resultText);
                cursorPos = expressionBuilder.length();
            }
            // if there is any error, then display message, else show text
            if (resultState == 2) {
                // In this handler resultState 2 only comes from '=', so the error text replaces
                // the result; errorMessage is then cleared for the next click.
                resultView.setText(errorMessage);
                errorMessage = null;
            }
            else if (actionType == 3)
            { // copy calculation to clip board
                // Copy without a result shows the error text in place of the result. With a
                // result, a centred toast with 16 dp text confirms the copy.
                if (resultText == null) {
                    resultView.setText(errorMessage);
                } else {
                    toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toastView = (ViewGroup) toast.getView();
                    toastText = (TextView) toastView.getChildAt(0);
                    toastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    toast.show();
                }
                errorMessage = null;
            }
            else {
                // Normal repaint. updateDisplayText wraps the text and shifts the cursor past
                // inserted line breaks, and the selection is clamped to the wrapped length so it
                // never lies past the end.
                updateDisplayText();
                selectionPos = displayCursor;
                expressionInput.setText(wrappedDisplay);
                resultView.setText(resultText);
                if (selectionPos <= wrappedExpression.length())
                    expressionInput.setSelection(selectionPos);
                else
                    expressionInput.setSelection(wrappedExpression.length());
            }

            // Message 1 restores the pressed key's look after 100 ms and reopens clickEnabled when
            // it is handled.
            uiHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Views are looked up before anything touches them. SharedPreferences and the decimal formats
     * are ready before loadCalcHistory and the adapter, whose rows use displayDecimalFormat.
     * purchaseState is known before the banner's visibility is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageHelper = new MessageHelper(this);

        backPressCount = 0;
        clickEnabled = true;
        // Every ad request carries a PG maximum content rating and is tagged for child-directed
        // treatment.
        adExtras = new Bundle();
        adExtras.putString("max_ad_content_rating", "PG");
        adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,adExtras).tagForChildDirectedTreatment(true).build();

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app_id));
        adView = (AdView)findViewById(R.id.adView);
        // The ad is requested before purchaseState is read. When a purchase is recorded the view
        // is hidden further down, and onStart applies the same rule again.
        adView.loadAd(adRequest);

        // Each callback only forwards to AdListener; ad events change no state here.
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                super.onAdClosed();
            }
            @Override
            public void onAdLeftApplication()
            {
                super.onAdLeftApplication();
            }
            @Override
            public void onAdOpened()
            {
                super.onAdOpened();
            }
            @Override
            public void onAdFailedToLoad(int error)
            {
                super.onAdFailedToLoad(error);
            }
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
            }
        });

        expressionInput = (NoMenuEditText)findViewById(R.id.textDisplay);
        resultView = (TextView)findViewById(R.id.textResult);

        resultText = null;
        resultView.setText(resultText);
        errorMessage = null;
        resultShown = false;
        // The keypad is the only input, so the system keyboard is kept from opening when the field
        // gets focus.
        expressionInput.setShowSoftInputOnFocus(false);

        // Starting capacity of 10000 characters each; a StringBuilder grows past that when needed.
        expressionBuilder = new StringBuilder(10000);
        displayBuilder = new StringBuilder(10000);
        resultLayout = (LinearLayout)findViewById(R.id.lLResult);
        decimalLayout = (LinearLayout)findViewById(R.id.lLDecimal);
        displayLayout = (LinearLayout)findViewById(R.id.LLDisplay);

        allClearButton = (Button)findViewById(R.id.ibDelete);
        decimalTopButton = (Button)findViewById(R.id.btnDecimal1);
        decimalBottomButton = (Button)findViewById(R.id.btnDecimal2);
        decimalDigit0Button = (Button)findViewById(R.id.btnD0);
        decimalDigit1Button = (Button)findViewById(R.id.btnD1);
        decimalDigit2Button = (Button)findViewById(R.id.btnD2);
        decimalDigit3Button = (Button)findViewById(R.id.btnD3);
        decimalDigit4Button = (Button)findViewById(R.id.btnD4);
        decimalDigit5Button = (Button)findViewById(R.id.btnD5);
        decimalDigit6Button = (Button)findViewById(R.id.btnD6);
        decimalDigit7Button = (Button)findViewById(R.id.btnD7);
        closeDecimalButton = (Button)findViewById(R.id.btnClose);
        digit0Button = (Button)findViewById(R.id.btn0);
        doubleZeroButton = (Button)findViewById(R.id.btn00);
        digit1Button = (Button)findViewById(R.id.btn1);
        digit2Button = (Button)findViewById(R.id.btn2);
        digit3Button = (Button)findViewById(R.id.btn3);
        digit4Button = (Button)findViewById(R.id.btn4);
        digit5Button = (Button)findViewById(R.id.btn5);
        digit6Button = (Button)findViewById(R.id.btn6);
        digit7Button = (Button)findViewById(R.id.btn7);
        digit8Button = (Button)findViewById(R.id.btn8);
        digit9Button = (Button)findViewById(R.id.btn9);
        dotButton = (Button)findViewById(R.id.btnDot);
        addButton = (Button)findViewById(R.id.btnAdd);
        subtractButton = (Button)findViewById(R.id.btnSub);
        multiplyButton = (Button)findViewById(R.id.btnMul);
        divideButton = (Button)findViewById(R.id.btnDiv);
        percentButton = (Button)findViewById(R.id.btnPer);
        powerButton = (Button)findViewById(R.id.btnPow);
        piButton = (Button)findViewById(R.id.btnPi);
        clearButton = (Button)findViewById(R.id.btnDelete);
        openParenButton = (Button)findViewById(R.id.btnParenthesisL);
        closeParenButton = (Button)findViewById(R.id.btnParenthesisR);
        backspaceButton = (Button)findViewById(R.id.btnDel);
        forwardDeleteButton = (Button)findViewById(R.id.btnDelF);
        equalsButton = (Button)findViewById(R.id.btnEql);
        copyButton = (Button)findViewById(R.id.btnCopy);

        // All keys, including the decimal-panel buttons, share buttonListener, which dispatches on
        // the view id.
        allClearButton.setOnClickListener(buttonListener);
        decimalTopButton.setOnClickListener(buttonListener);
        decimalBottomButton.setOnClickListener(buttonListener);
        decimalDigit0Button.setOnClickListener(buttonListener);
        decimalDigit1Button.setOnClickListener(buttonListener);
        decimalDigit2Button.setOnClickListener(buttonListener);
        decimalDigit3Button.setOnClickListener(buttonListener);
        decimalDigit4Button.setOnClickListener(buttonListener);
        decimalDigit5Button.setOnClickListener(buttonListener);
        decimalDigit6Button.setOnClickListener(buttonListener);
        decimalDigit7Button.setOnClickListener(buttonListener);
        closeDecimalButton.setOnClickListener(buttonListener);
        digit0Button.setOnClickListener(buttonListener);
        doubleZeroButton.setOnClickListener(buttonListener);
        digit1Button.setOnClickListener(buttonListener);
        digit2Button.setOnClickListener(buttonListener);
        digit3Button.setOnClickListener(buttonListener);
        digit4Button.setOnClickListener(buttonListener);
        digit5Button.setOnClickListener(buttonListener);
        digit6Button.setOnClickListener(buttonListener);
        digit7Button.setOnClickListener(buttonListener);
        digit8Button.setOnClickListener(buttonListener);
        digit9Button.setOnClickListener(buttonListener);
        dotButton.setOnClickListener(buttonListener);
        addButton.setOnClickListener(buttonListener);
        subtractButton.setOnClickListener(buttonListener);
        multiplyButton.setOnClickListener(buttonListener);
        divideButton.setOnClickListener(buttonListener);
        percentButton.setOnClickListener(buttonListener);
        powerButton.setOnClickListener(buttonListener);
        piButton.setOnClickListener(buttonListener);
        clearButton.setOnClickListener(buttonListener);
        openParenButton.setOnClickListener(buttonListener);
        closeParenButton.setOnClickListener(buttonListener);
        backspaceButton.setOnClickListener(buttonListener);
        forwardDeleteButton.setOnClickListener(buttonListener);
        equalsButton.setOnClickListener(buttonListener);
        copyButton.setOnClickListener(buttonListener);

        actionBar = getSupportActionBar();
        mainLayout = (LinearLayout) findViewById(R.id.LLMain);
        // Opened before anything reads settings, purchase flags or history.
        prefs = getSharedPreferences("CalDB", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        appStartDate = new Date();
        // A fixed US English pattern keeps the stored date text parseable by daysBetween whatever
        // the device locale.
        dateFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss", new Locale("en", "US"));
        currentDate = dateFormat.format(appStartDate);
        showReviewPrompt = false;
        // AppCommentDate is written on first launch, and again when the review prompt is answered;
        // daysBetween measures from it.
        firstLaunchDate = prefs.getString("AppCommentDate", "");
        if (firstLaunchDate == null || firstLaunchDate.equals("")) {
            firstLaunchDate = currentDate;
            prefsEditor.putString("AppCommentDate", currentDate);
            prefsEditor.commit();
        }
        // Product id of the ad-free in-app item, compared with purchase SKUs and with owned
        // product ids.
        noAdsProductId = new String("calc_noads");

        try {
            // purchasedFlag 1 means the no-ads product is owned. A stored NoAds value of YES is
            // also accepted and converted into purchasedFlag.
            purchaseState = prefs.getInt("purchasedFlag", 0);
            if (purchaseState == 0 && prefs.getString("NoAds", "NO").equals("YES")) {
                purchaseState = 1;
                prefsEditor.putInt("purchasedFlag", purchaseState);
                prefsEditor.commit();
            }
        } catch (Exception e) {
            purchaseState = 1;
        }
        // Billing is set up only when no purchase is recorded. The helper is created with the
        // public key resource, and the billing service is bound directly so billingService is
        // filled once it connects.
        if (purchaseState == 0) {
            billingHelper = new BillingHelper(this.getApplication(), getResources().getString(R.string.my_public_key));
            billingConnection = new ServiceConnection()
            {
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    billingService = IInAppBillingService.Stub.asInterface(service);
                }
            };
            // The bind intent is restricted to the com.android.vending package, the Play Store app
            // that provides the billing service.
            billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            billingIntent.setPackage("com.android.vending");
            bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
            if (billingHelper != null) {
                // When the helper's setup succeeds, restorePurchases checks the owned items and
                // unlocks the no-ads state if one is found.
                billingHelper.startSetup(new BillingHelper.InventoryListener()
                {
                    @Override
                    public void onFinished(BillingResult result) {
                        if (result.isSuccess()) {
                            restorePurchases();
                        }
                    }
                });
            }
        }

        calcListSeq = prefs.getString("CalcListSeq", "");
        calcSeqKeys = calcListSeq.split(",");
        // Two decimal places unless the user chose otherwise; the same value labels both panel
        // buttons.
        decimalPlaces = prefs.getInt("DecimalNo", 2);
        decimalTopButton.setText("D.P" + decimalPlaces);
        decimalBottomButton.setText("D.P" + decimalPlaces);
        skinNo = prefs.getInt("SKINNO", 1);

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_activity)));
        decimalLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.VISIBLE);

        // shortDecimalFormat is used while editing. displayDecimalFormat, built from the
        // decimalPattern that updateDecimalPattern just set, formats results and history rows.
        shortDecimalFormat = new DecimalFormat("#,##0.#######");
        fixedDecimalFormat = new DecimalFormat("#,##0.0000000");
        updateDecimalPattern();
        displayDecimalFormat = new DecimalFormat(decimalPattern);

        // calculation history list
        calcItems = new ArrayList<CalcEntry>();
        calcListView = (SwipeMenuListView) findViewById(R.id.calc_listview);
        calcAdapter = new CalcListAdapter(this, R.layout.row, calcItems);

        // Rows are loaded before the adapter is attached, and the list is scrolled to the newest
        // entry at the bottom.
        loadCalcHistory();
        calcListView.setAdapter(calcAdapter);
        calcListView.setSelection(calcAdapter.getCount()-1);

        // add Swipe Menu and listeners for swiping actions
        calcListView.setMenuCreator(swipeMenuCreator);
        // Both the start and the end of a swipe open that row's menu, so even a short swipe
        // reveals the delete item.
        calcListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener()
        {
            @Override
            public void onSwipeStart(int position)
            {
                calcListView.smoothOpenMenu(position);
            }
            @Override
            public void onSwipeEnd(int position)
            {
                calcListView.smoothOpenMenu(position);
            }
        });
        // Deletion is handed to uiHandler message 0 with the row in deletePosition, so the
        // preference changes and the list reload happen after this callback returns.
        calcListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                    int index)
            {
                switch (index)
                {
                    case 0:
                        deletePosition = position;
                        uiHandler.sendEmptyMessage(0);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // add listener to reproduce calculations from calc history list
        calcListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reuses a stored calculation. The raw and shown text are read from its CC and C
                // keys, spaces are removed, and everything from the last '=' on is cut off.
                selectedPosition = position;
                selectedCalcSeq = calcIds[selectedPosition];
                expression = prefs.getString("CC" + String.valueOf(selectedCalcSeq), "");
                displayExpression = prefs.getString("C" + String.valueOf(selectedCalcSeq), "");
                // remove spaces from expression
                expression = expression.replaceAll(" ", "");
                displayExpression = displayExpression.replaceAll(" ", "");
                // The cut index comes from the raw text and is applied to the shown text too. This
                // works because both strings have the same length once spaces are removed: "5a3=8"
                // and "5+3=8" are both cut at index 3.
                int posEqual = expression.lastIndexOf("=");
                if (posEqual > 0) {
                    expression = expression.substring(0, posEqual);
                    displayExpression= displayExpression.substring(0, posEqual);
                }

                // With an empty expression the stored calculation simply replaces it. Its stored
                // result, commas removed, is shown in the current decimal format, and the cursor
                // goes to the end.
                if (expressionBuilder.toString().equals("")) {
                    expressionBuilder = new StringBuilder(expression);
                    displayBuilder = new StringBuilder(displayExpression);
                    updateDisplayText();
                    expressionInput.setText(wrappedDisplay);
                    resultText = prefs.getString("R" + String.valueOf(selectedCalcSeq), "").replaceAll(",","");
                    resultView.setText(resultText.length() == 0 ? "": displayDecimalFormat.format(Double.parseDouble(resultText)));
                    cursorPos = expressionBuilder.length();
                    expressionInput.setSelection(wrappedExpression.length());
                } else if ((cursorPos != 0) && !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("a") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("b") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("c") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("d") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("e") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("R") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("P") &&
                        !expressionBuilder.toString().substring(cursorPos-1, cursorPos).equals("S")) {
                    // Reached when the cursor follows a digit, comma, '.' or ')', where a value
                    // could not be inserted without an operator. The stored calculation replaces
                    // the current one exactly as for an empty expression.
                    expressionBuilder = new StringBuilder(expression);
                    displayBuilder = new StringBuilder(displayExpression);
                    updateDisplayText();
                    expressionInput.setText(wrappedDisplay);
                    resultText = prefs.getString("R" + String.valueOf(selectedCalcSeq), "").replaceAll(",","");
                    resultView.setText(resultText.length() == 0 ? "": displayDecimalFormat.format(Double.parseDouble(resultText)));
                    cursorPos = expressionBuilder.length();
                    expressionInput.setSelection(wrappedExpression.length());
                } else {
                    // add result of calc history transaction enclosed in brackets
                    resultText = prefs.getString("R" + String.valueOf(selectedCalcSeq), "");
                    // Otherwise (cursor at 0, or after + − × ÷ ^ % π or '('), the stored result is
                    // inserted as a bracket group: "5+" with a stored result of -3 becomes raw
                    // "5aSb3L", shown "5+(-3)".
                    expressionWithAnswer = expressionBuilder.toString().substring(0,cursorPos)+"S"+resultText+"L"+expressionBuilder.toString().substring(cursorPos);
                    expressionWithAnswer = expressionWithAnswer.replaceAll("-", "b");
                    expressionBuilder = new StringBuilder(expressionWithAnswer);
                    displayWithAnswer = displayBuilder.toString().substring(0,cursorPos)+"("+resultText+")"+displayBuilder.toString().substring(cursorPos);
                    displayBuilder = new StringBuilder(displayWithAnswer);
                    // The cursor moves past the inserted group, whose length is the result plus
                    // two brackets: in the example 2 + 2 + 2 = 6.
                    cursorAfterAnswer = cursorPos + resultText.length() + 2;
                    expressionInput.setText(displayWithAnswer);
                    cursorPos = cursorAfterAnswer;

                    expression = expressionBuilder.toString();
                    displayExpression = displayBuilder.toString();
                    // The new expression goes through the same three steps as a key press; any
                    // failing step sets resultState 2 so that errorMessage is shown.
                    if (!normalizeExpression()) {
                        resultState = 2;
                        resultText = null;
                    }
                    else if (!isValidExpression()) {
                        resultState = 2;
                        resultText = null;
                    }
                    else if (!evaluateExpression()) {
                        resultState = 2;
                        resultText = null;
                    }

                    // if there is any error, then display message, else show text
                    if (resultState == 2) {
                        resultView.setText(errorMessage);
                        errorMessage = null;
                    }
                    else {
                        updateDisplayText();
                        selectionPos = displayCursor;
                        expressionInput.setText(wrappedDisplay);
                        resultView.setText(resultText);
                        if (selectionPos <= wrappedExpression.length())
                            expressionInput.setSelection(selectionPos);
                        else
                            expressionInput.setSelection(wrappedExpression.length());
                    }
                }
            }
        });

        // if paid version, then no ad shall be shown
        if (purchaseState >= 1)
            adView.setVisibility(android.view.View.GONE);

        // version update dialog
        updateDialogBuilder = new AlertDialog.Builder(this);
        // A plain thread only launches the VersionChecker task. From Honeycomb on, the task runs
        // on the thread-pool executor so it can run alongside other tasks; otherwise plain
        // execute() is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Thread() {
                @Override
                public void run() {
                    new VersionChecker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }.start();
        } else {
            new Thread() {
                @Override
                public void run() {
                    new VersionChecker().execute();
                }
            }.start();
        }
    }

    /**
     * Asks the bound billing service (API version 3) for owned in-app items. At the first item
     * whose productId equals noAdsProductId it unlocks the no-ads state, persists purchasedFlag
     * and hides the banner.
     */
    public void restorePurchases() {
        try {
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // RESPONSE_CODE 0 is the billing API's success code; any other code leaves the
            // purchase state unchanged.
            if (response == 0) {
                purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String[] purchaseData = new String[purchaseDataList.size()];
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String jsonPurchaseInfo = (String)purchaseDataList.get(i);
                    JSONObject object = new JSONObject(jsonPurchaseInfo);
                    purchaseData[i] = object.getString("productId");
                    if (purchaseData[i].equals(noAdsProductId)) {
                        purchaseState = 1;
                        prefsEditor.putInt("purchasedFlag", 1);
                        prefsEditor.commit();
                        adView.setVisibility(android.view.View.GONE);
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception while querying or parsing is treated as owned: purchaseState becomes 1
            // and the banner is hidden, without persisting the flag.
            purchaseState = 1;
            adView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Starts buying productId. A buy intent is requested from the service first, and only if it
     * holds a BUY_INTENT does billingHelper run the purchase flow. Otherwise, or on any exception,
     * a purchase-failed message is shown.
     */
    private void startPurchase(String productId)
    {
        try
        {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", purchaseToken);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // Request code 1001 marks the flow's result, which onActivityResult passes to
                // billingHelper; the outcome arrives in purchaseListener.
                MainActivity.billingHelper.launchPurchaseFlow(this, productId, 1001, purchaseListener, purchaseToken);
            } else {
                messageHelper.showMessage(getResources().getString(R.string.ma_purchasefailed), "", 0);
            }
        } catch (Exception e) {
            messageHelper.showMessage(getResources().getString(R.string.ma_purchasefailed), "", 0);
        }
    }

    /**
     * Keeps the purchase token for later buy requests and always reports success.
     */
    boolean savePurchaseToken(Purchase purchase) {
        purchaseToken = purchase.getToken();
        return true;
    }

    /**
     * Lets billingHelper consume the result of the purchase flow; results it does not handle go to
     * the default handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper != null) {
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The no-ads item starts the purchase unless the product is already owned, in which case a
     * toast says so. The other item opens a web page taken from a string resource, with a slide
     * animation. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.noads:
                if (purchaseState >= 1) {
                    toastMessage = getResources().getString(R.string.ma_alreadypurchased);
                    toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toastView = (ViewGroup) toast.getView();
                    toastText = (TextView) toastView.getChildAt(0);
                    toastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    toast.show();
                    break;
                }
                // start purchase of the ad-free version
                startPurchase(noAdsProductId);
                break;
            case R.id.brivovio:
                webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(getResources().getString(R.string.mm_brivovio_url)));
                startActivity(webIntent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                break;
        }
        return true;
    }

    /**
     * Maps decimalPlaces 0–7 to a grouped pattern with that many optional fraction digits. For 3
     * it gives "#,###.###", which shows 1234.5678 as 1,234.568 and 2.5 as 2.5. Any other value
     * leaves decimalPattern unchanged.
     */
    private void updateDecimalPattern() {
        switch (decimalPlaces) {
            case 0:
                decimalPattern = "#,###";
                break;
            case 1:
                decimalPattern = "#,###.#";
                break;
            case 2:
                decimalPattern = "#,###.##";
                break;
            case 3:
                decimalPattern = "#,###.###";
                break;
            case 4:
                decimalPattern = "#,###.####";
                break;
            case 5:
                decimalPattern = "#,###.#####";
                break;
            case 6:
                decimalPattern = "#,###.######";
                break;
            case 7:
                decimalPattern = "#,###.#######";
                break;
        }
    }

    /**
     * Persists the new count and rebuilds displayDecimalFormat. It then redraws the result line
     * from lastResultValue if a result is showing, or blanks it otherwise.
     */
    private void applyDecimalPlaces() {
        prefsEditor.putInt("DecimalNo", decimalPlaces);
        prefsEditor.commit();

        updateDecimalPattern();

        displayDecimalFormat = new DecimalFormat(decimalPattern);
        if (resultText == null || resultText.equals("")) {
            resultView.setText("");
        } else {
            resultView.setText(displayDecimalFormat.format(lastResultValue));
        }
    }

    /**
     * Rebuilds the history rows from CalDB. Ids come from CalcListSeq in order, and each id's C
     * and R values fill the parallel arrays and one CalcEntry per row before the adapter is
     * notified. maxCalcSeq is reloaded too, starting at 1000000 when nothing was saved.
     */
    private void loadCalcHistory() {
        calcListSeq = prefs.getString("CalcListSeq", "");
        maxCalcSeq = prefs.getInt("MaxCalcSeq", 1000000);
        baseCalcSeq = maxCalcSeq;
        calcItems.clear();
        // An empty list string means no history, so the rows stay cleared.
        if (!calcListSeq.equals("")) {
            calcSeqKeys = calcListSeq.split(",");
            calcCount = calcSeqKeys.length;
            for (int i=0; i<calcCount; i++) {
                calcIds[i] = Integer.parseInt(calcSeqKeys[i]);
                calcExpressions[i] = prefs.getString("C"+calcSeqKeys[i], "");
                calcResults[i] = prefs.getString("R"+calcSeqKeys[i], "");
            }
            for (int i=0; i<calcCount; i++) {
                calcItemArray[i] = new CalcEntry(calcExpressions[i], calcResults[i]);
                calcItems.add(calcItemArray[i]);
            }
        }
        calcAdapter.notifyDataSetChanged();
    }

    // reformat the number around the cursor (and the one after it) with thousands separators
    boolean reformatNumber() {
        // Snapshots the builders, finds the current number with getCurrentToken and regroups it
        // with shortDecimalFormat. It then moves cursorIndex across added or removed commas and,
        // when an operator was just typed inside a number, regroups the part after it too. It
        // returns true when the builders were rebuilt or left as typed inside a fraction; false
        // only tells the caller to skip the live result.
        boolean formatted = false;

        editExpression = expressionBuilder.toString();
        editDisplay = displayBuilder.toString();
        cursorIndex = cursorPos;
        currentNumber = getCurrentToken();
        if (!operatorToken.equals("") && operatorToken != null) {
            if (operatorToken.equals("."))
                lastOperatorIsDot = true;
            else
                lastOperatorIsDot = false;
        } else {
            lastOperatorIsDot = false;
        }

        // Copied now because getNextToken overwrites scanStart and scanEnd.
        tokenStart = scanStart;
        tokenEnd = scanEnd;

        // if the number is followed by ".", drop its own decimal points
        if (lastOperatorIsDot && currentNumber.indexOf(".") >= 0) {
            // Typing '.' at the end of "12.5" gives the token "12.5" ending at the new point. Its
            // old point is removed, leaving "125" with the cursor one place back, and the rebuilt
            // text is "125." with the cursor after the point.
            currentNumber = currentNumber.replaceAll("[.]", "");
            cursorIndex--;
        }

        rawSuffix = editExpression.substring(tokenEnd);
        displaySuffix = editDisplay.substring(tokenEnd);
        // The number contains a point only when the cursor is in or after its fraction digits;
        // with the cursor right after the point, the token is just the integer part.
        if (currentNumber.indexOf(".") > 0) {
            // find length of number after decimal point
            int dotPos = currentNumber.lastIndexOf(".");
            // numberSuffixLength counts the point plus the fraction digits, so more than 8 means
            // more than seven digits. "1.12345678" (9) is cut to "1.1234567" by dropping the
            // number's final character, wherever the new digit went, and the cursor moves back
            // one.
            int numberSuffixLength = currentNumber.substring(dotPos).length();
            int cursorPosAfterDP = cursorIndex - tokenStart - dotPos;
            // if there are more than 7 digits after decimal point, remove last digit
            if (numberSuffixLength > 8) {
                currentNumber = currentNumber.substring(0, currentNumber.length()-1);
                cursorIndex--;
                newRawExpression = editExpression.substring(0, tokenStart) +
                        currentNumber.replaceAll("b","-") +
                        rawSuffix;
                // The number was written with '-' and then every '-' is mapped to 'b' for the raw
                // builder, so the raw and shown copies keep equal lengths.
                expressionBuilder = new StringBuilder(newRawExpression.replaceAll("[-]","b"));
                cursorPos = cursorIndex;

                newDisplayExpression = editDisplay.substring(0, tokenStart) +
                        currentNumber.replaceAll("b","-") +
                        displaySuffix;
                displayBuilder = new StringBuilder(newDisplayExpression);
                return true;
            }
            // if cursor position is in decimal part, then no reformatting shall be processed
            if (cursorPosAfterDP > 0) {
                // With the cursor in the fraction no regrouping is done, so digits after the point
                // stay exactly as typed; trailing zeros in "1.50" are kept.
                return true;
            }
        }

        // With the cursor at or past the end of the number, the whole number counts as lying
        // before the cursor; otherwise only its first cursorIndex − tokenStart characters count.
        numberLength = currentNumber.length();
        // if cursor position is on or after the current number, then use entire number
        if (cursorIndex >= tokenEnd) {
            cursorInNumber = false;
            numberPrefix = currentNumber.substring(0, numberLength);
        }
        // else use the part of the number up to the cursor
        else {
            cursorInNumber = true;
            numberPrefix = currentNumber.substring(0, cursorIndex - tokenStart);
        }

        if (numberLength > 0) {
            currentNumber = currentNumber.replaceAll(",","");
            if (currentNumber.equals("b")) // if just "-", then do nothing
                return formatted;
            // The comma-free number, with 'b' turned into '-', is parsed and regrouped, so "b1234"
            // becomes "-1,234".
            formattedNumber = shortDecimalFormat.format(Double.parseDouble(currentNumber.replaceAll("b","-")));
            formattedLength = formattedNumber.length();
        }

        // For typing, a regrouped length one longer or shorter than the raw number means a comma
        // appeared or vanished, and the cursor shifts by one. Typing 4 after "123" gives "1234",
        // regrouped "1,234", and the cursor moves from 4 to 5.
        digitMismatch = false;
        // move the cursor according to the separators added or removed by formatting
        if (numberPrefix.length() > 0) {
            // After a delete inside a number the cursor is rebuilt by walking the regrouped number
            // from tokenStart. Each comma or '-' advances it, and each digit advances it when it
            // matches the next digit of numberPrefix, stopping at the prefix's last digit.
            // Backspacing the 3 in "12,345" leaves prefix "12," and "1,245", so the cursor lands
            // at 3, between 2 and 4.
            if (cursorInNumber && (lastDeletedLeft || lastDeletedRight)) {
                // walk the formatted number until all digits before the cursor are passed
                cursorIndex = tokenStart;
                prefixLength = numberPrefix.length();
                int tempCursorPos = 0;
                for (int i=0;i<formattedLength;i++) {
                    if (formattedNumber.charAt(i) != '-' && formattedNumber.charAt(i) != ',') {
                        for (int j=tempCursorPos;j<prefixLength;j++) {
                            if (formattedNumber.charAt(i) == numberPrefix.charAt(j)) {
                                cursorIndex++;
                                if (j == prefixLength-1)
                                    digitMismatch = true;
                                tempCursorPos = j+1;
                                break;
                            }
                            if (j == prefixLength-1) {
                                digitMismatch = true;
                                break;
                            }
                        }
                        if (digitMismatch) {
                            // after a forward delete, step over a following comma
                            if (formattedNumber.length() > i + 1 && lastDeletedRight) {
                                // Forward-deleting the comma in "1,234" at cursor 1 leaves "1234".
                                // Regrouping puts the comma back, and this step moves the cursor
                                // past it to 2, so the next forward delete removes the 2.
                                i++;
                                if ((formattedNumber.charAt(i) == ',') &&
                                        (lastDeletedText.equals(",") ||
                                         lastDeletedText.equals(".") ||
                                         lastDeletedText.equals("P") ||
                                         lastDeletedText.equals("a") ||
                                         lastDeletedText.equals("b") ||
                                         lastDeletedText.equals("c") ||
                                         lastDeletedText.equals("d") ||
                                         lastDeletedText.equals("e") ||
                                         lastDeletedText.equals("R") ||
                                         lastDeletedText.equals("S") ||
                                         lastDeletedText.equals("L")))
                                    cursorIndex++;
                            }
                            break;
                        }
                    }
                    else {
                        cursorIndex++;
                    }
                }
            }
            else if (formattedLength == numberLength+1)
                cursorIndex++;
            else if (formattedLength == numberLength-1 && cursorIndex != 0)
                cursorIndex--;
        }

        // getNextToken returns text only when the cursor lies beyond the current token, as after
        // an operator inserted in the middle of a number; that following part is regrouped as
        // well.
        nextToken = getNextToken();
        // No following part: only the current number is replaced by its regrouped form, and
        // everything from tokenEnd on is kept as it is.
        if (nextToken.equals("")) {
            newRawExpression = editExpression.substring(0, tokenStart) +
                    (currentNumber.equals("") ? "" : shortDecimalFormat.format(Double.parseDouble(currentNumber.replaceAll("b", "-")))) +
                    rawSuffix;
            expressionBuilder = new StringBuilder(newRawExpression.replaceAll("[-]","b"));
            cursorPos = cursorIndex;
            newDisplayExpression = editDisplay.substring(0, tokenStart) +
                    (currentNumber.equals("") ? "" : shortDecimalFormat.format(Double.parseDouble(currentNumber.replaceAll("b", "-")))) +
                    displaySuffix;
            displayBuilder = new StringBuilder(newDisplayExpression);
            formatted = true;
        }
        else {
            // "12,345" with the cursor after "12" and + pressed gives raw "12a,345". The current
            // token is "12", the next token ",345" loses its comma, and the text is rebuilt as
            // "12a345", shown "12+345", with the cursor at 3.
            nextTokenEnd = scanEnd;
            nextToken = nextToken.replaceAll(",", "");
            // After a point, the next token is a fraction, so extra points are removed and it is
            // not regrouped; its digits stay as typed.
            if (operatorToken.equals("."))
                nextToken = nextToken.replaceAll("[.]", "");
            // A next part that is empty or just '.' after cleaning leaves the builders untouched,
            // so the method returns false.
            if (nextToken.length() != 0 && !nextToken.equals(".")) {
                if (!lastOperatorIsDot)
                    nextToken = shortDecimalFormat.format(Double.parseDouble(nextToken.replaceAll("b", "-")));
                rawSuffix = editExpression.substring(nextTokenEnd);
                displaySuffix = editDisplay.substring(nextTokenEnd);
                newRawExpression = editExpression.substring(0, tokenStart) +
                        (currentNumber.equals("") ? "" : shortDecimalFormat.format(Double.parseDouble(currentNumber.replaceAll("b", "-")))) +
                        operatorToken + nextToken + rawSuffix;
                expressionBuilder = new StringBuilder(newRawExpression.replaceAll("[-]","b"));
                cursorPos = cursorIndex;
                newDisplayExpression = editDisplay.substring(0, tokenStart) +
                        (currentNumber.equals("") ? "" : shortDecimalFormat.format(Double.parseDouble(currentNumber.replaceAll("b", "-")))) +
                        displayOperator + nextToken + displaySuffix;
                displayBuilder = new StringBuilder(newDisplayExpression);
                formatted = true;
            }
        }
        return formatted;
    }

    /**
     * Finds the number around the cursor in the edit snapshots and returns it as raw text. It sets
     * scanStart and scanEnd to its bounds and operatorToken and displayOperator to the character
     * ending it. In "5b3" with the cursor at the end, the token is "b3". In "12.34" with the
     * cursor right after the point, the token is "12" and operatorToken is '.'.
     */
    String getCurrentToken()
    {
        tokenIndex = 0;
        if (cursorPos > 0) {
            prevChar = editExpression.substring(cursorPos -1, cursorPos);
            prevDisplayChar = editDisplay.substring(cursorPos -1, cursorPos);
        } else {
            prevChar = "";
            prevDisplayChar = "";
        }
        // if there is an operator right before the cursor
        if (prevChar.equals("a") || prevChar.equals("b") || prevChar.equals("c") || prevChar.equals("d") ||
                prevChar.equals("e") || prevChar.equals("R") || prevChar.equals("P") || prevChar.equals("S")
                || prevChar.equals("L") || prevChar.equals("."))
            tokenIndex = cursorPos -1;
        else // if there is no operator before cursor
            tokenIndex = cursorPos;

        // find position of latest operator before tokenIndex
        scanStart = -1;
        // scanStart becomes one past the last a, c, d, e, S, L, P or R before tokenIndex, or 0 if
        // there is none.
        for (int i=0; i<endTokenChars.length; i++) {
            currentChar = endTokenChars[i];
            tokenPos = editExpression.lastIndexOf(currentChar, tokenIndex -1);
            if (scanStart < tokenPos)
                scanStart = tokenPos;
        }
        if (scanStart == -1)
            scanStart = 0;
        else
            scanStart++;
        // a "b" (minus of a negative number) belongs to the number
        if (scanStart < editExpression.lastIndexOf("b", tokenIndex -1)) {
            // A 'b' after that point is taken as the number's sign and included, whether it was
            // typed as a sign or as subtraction.
            scanStart = editExpression.lastIndexOf("b", tokenIndex -1);
        }

        scanEnd=-1;
        // find position of the next operator from tokenIndex
        for (int i=0; i<boundaryChars.length; i++) {
            // scanEnd is the nearest operator, bracket, π, % or '.' at or after tokenIndex, or the
            // end of the text when none exists.
            currentChar = boundaryChars[i];
            tokenPos = editExpression.indexOf(currentChar, tokenIndex);
            if (tokenPos == -1) {
                continue;
            }
            if (scanEnd == -1)
                scanEnd = tokenPos;
            else if (scanEnd > tokenPos)
                scanEnd = tokenPos;
        }
        if (scanEnd == -1) {
            scanEnd = editExpression.length();
            operatorToken = "";
            displayOperator = "";
        }
        else {
            operatorToken = editExpression.substring(scanEnd, scanEnd + 1);
            displayOperator = editDisplay.substring(scanEnd, scanEnd + 1);
        }

        return editExpression.substring(scanStart, scanEnd);
    }

    /**
     * Returns the raw text between the character that ended the current token (tokenEnd) and the
     * next a, b, c, d, e, S, L, P or R, setting scanEnd to that stop. A '.' does not stop it, so a
     * fraction stays whole. It returns empty when cursorPos is at or before tokenEnd.
     */
    String getNextToken()
    {
        scanStart = tokenEnd;
        scanEnd=-1;
        if (cursorPos <= scanStart)
            return "";
        for (int i=0; i<operatorChars.length; i++) {
            currentChar = operatorChars[i];
            tokenPos = editExpression.indexOf(currentChar, scanStart +1);
            if (tokenPos == -1) {
                continue;
            }
            // find position of the next operator after scanStart
            if (scanEnd == -1)
                scanEnd = tokenPos;
            else if (scanEnd > tokenPos)
                scanEnd = tokenPos;
        }
        if (scanEnd == -1)
            scanEnd = editExpression.length();

        // scanStart holds the ending character itself, so the returned text starts one place after
        // it.
        return editExpression.substring(scanStart+1, scanEnd);
    }

    /**
     * Rewrites expression for evaluation. It adds an implicit 'c' where a number touches π, '(',
     * ')' or %, expands P to piValue and R to percentToken, closes open brackets and puts 0 before
     * a sign that opens a bracket. 'E' is treated like a digit. It returns false if the text is
     * empty or has more ')' than '('.
     */
    public boolean normalizeExpression()
    {
        if (expression.length() == 0)
            return false;

        // insert "c" before "P" if there is a number before "P", e.g. 2P, 3.1P
        piIndex = expression.indexOf("P");
        // "2P" becomes "2cP". After inserting, piIndex is moved onto the shifted P so the search
        // continues after it.
        while (piIndex != -1) {
            if (piIndex == 0) {
                piIndex = expression.indexOf("P", piIndex+1);
                continue;
            }
            currentChar = expression.charAt(piIndex - 1);
            if (currentChar >= '0' && currentChar <= '9' || currentChar == '.' || currentChar == 'E') {
                expression = expression.substring(0, piIndex) + "c" + expression.substring(piIndex);
                piIndex++;
            }
            piIndex = expression.indexOf("P", piIndex+1);
        }

        // insert "c" after "P" if there is a number after "P"
        piIndex = expression.indexOf("P");
        // "P2" becomes "Pc2"; the end-of-text check stops the loop at a final P.
        while (piIndex != -1) {
            if (piIndex + 1 == expression.length())
                break;
            if (piIndex != -1) {
                currentChar = expression.charAt(piIndex + 1);
                if (currentChar >= '0' && currentChar <= '9' || currentChar == '.' || currentChar == 'E') {
                    expression = expression.substring(0, piIndex + 1) + "c" + expression.substring(piIndex + 1);
                    piIndex++;
                }
            }
            piIndex = expression.indexOf("P", piIndex+1);
        }
        // replace PI char with its value before calculation
        expression = expression.replaceAll("P", piValue);

        // "S2a3" has one S and no L, so one L is appended, whereas "S2L" with an extra L makes the
        // method return false.
        openParenTokens = 0;
        closeParenTokens = 0;
        scanStart = expression.indexOf("S");
        while (scanStart > -1 && scanStart < expression.length()) {
            openParenTokens++;
            scanStart = expression.indexOf("S", scanStart +1);
        }
        scanEnd = expression.indexOf("L");
        while (scanEnd > -1 && scanEnd < expression.length()) {
            closeParenTokens++;
            scanEnd = expression.indexOf("L", scanEnd +1);
        }
        if (openParenTokens != closeParenTokens) {
            if (openParenTokens > closeParenTokens) {
                for (int i=closeParenTokens; i<openParenTokens; i++) {
                    expression = expression + "L";
                }
            }
            else {
                return false;
            }
        }

        // insert "c" before "(" that follows a number; reject an operator right after "(",
        // and put a 0 before a leading sign inside "("
        scanStart = expression.indexOf("S");
        // "3S2L" becomes "3cS2L". "Sc4L" is rejected because × cannot follow '('. "Sb4L" becomes
        // "S0b4L", giving the sign a left operand.
        while (scanStart != -1) {
            if (scanStart == 0) {
                scanStart = expression.indexOf("S", scanStart+1);
                continue;
            }
            currentChar = expression.charAt(scanStart-1);
            if (scanStart + 1 < expression.length()) {
                nextChar = expression.charAt(scanStart + 1);
            }
            else {
                nextChar = '0';
            }
            if (currentChar >= '0' && currentChar <= '9' || currentChar == '.' || currentChar == 'E') {
                expression = expression.substring(0, scanStart) + "c" + expression.substring(scanStart);
                scanStart++;
            }
            else if (nextChar == 'c' || nextChar == 'd' || nextChar == 'e' || nextChar == 'L' || nextChar == '.' || nextChar == 'R')
            {
                return false;
            }
            else if (nextChar == 'a' || nextChar == 'b')
            {
                expression = expression.substring(0, scanStart+1) + "0" + expression.substring(scanStart+1, expression.length());
            }
            scanStart = expression.indexOf("S", scanStart+1);
        }
        // insert "c" after ")" if a number follows
        scanEnd = expression.indexOf("L");
        // "S2L3" becomes "S2Lc3".
        while (scanEnd != -1) {
            if (scanEnd + 1 == expression.length())
                break;
            if (scanEnd != -1) {
                currentChar = expression.charAt(scanEnd + 1);
                if (currentChar >= '0' && currentChar <= '9' || currentChar == '.' || currentChar == 'E') {
                    expression = expression.substring(0, scanEnd + 1) + "c" + expression.substring(scanEnd + 1);
                    scanEnd++;
                }
            }
            scanEnd = expression.indexOf("L", scanEnd+1);
        }

        // insert "c" after "R" if a number follows, then replace "R" with the percent operand
        percentIndex = expression.indexOf("R");
        // "50R2" becomes "50Rc2" and then, when R is replaced, "50d100c2", which is 50 ÷ 100 × 2.
        while (percentIndex != -1) {
            if (percentIndex + 1 == expression.length())
                break;
            if (percentIndex != -1) {
                currentChar = expression.charAt(percentIndex + 1);
                if (currentChar >= '0' && currentChar <= '9' || currentChar == '.' || currentChar == 'E') {
                    expression = expression.substring(0, percentIndex + 1) + "c" + expression.substring(percentIndex + 1);
                    percentIndex++;
                }
            }
            percentIndex = expression.indexOf("R", percentIndex+1);
        }
        expression = expression.replaceAll("R", percentToken);

        return true;
    }

    /**
     * Scans expression once, comparing each character with the one before it, and returns false at
     * the first position that is not allowed. That means a leading × ÷ ^ % ')' or '.', a trailing
     * operator, '(' or '.', or a bad pair such as two binary operators in a row. A leading + or −
     * is made valid by putting 0 in front, which changes expression for evaluateExpression too.
     */
    public boolean isValidExpression() {
        currentChar = ' ';
        for(int i=0;i<expression.length();i++)
        {
            char previousChar = currentChar;
            currentChar = expression.charAt(i);
            if (i==0) {
                // if starting with one of "c","d","e","R",")" or "." then expression is not valid
                if (currentChar == 'c' || currentChar == 'd' || currentChar == 'e' || currentChar == 'R' ||
                        currentChar == 'L' || currentChar == '.')
                    return false;
                // if starting with minus or plus, then add zero to the expression
                if (currentChar == 'a' || currentChar == 'b') {
                    // After the 0 is added, i moves on so the loop continues from the same sign at
                    // its new index: "b5" becomes "0b5".
                    expression = "0" + expression;
                    i++;
                }
            }
            // if there is any operator at the end of expression
            if ((i==expression.length()-1) && (currentChar == 'a' || currentChar == 'b' || currentChar == 'c' ||
                    currentChar == 'd' || currentChar == 'e' || currentChar == 'S' || currentChar == '.'))
                return false;
            // Operator "e" after any of the "abcdeS.R" operators
            else if ((currentChar == 'e') && (previousChar == 'a' || previousChar == 'b' || previousChar == 'c' || previousChar == 'd' || previousChar == 'e' || previousChar == 'S' || previousChar == '.' || previousChar == 'R'))
            {
                // '^' right after an operator, '(', '.' or % is invalid, as in "2ae3".
                return false;
            }
            // Operator "acd" after any of the "abcdeS." operators
            else if ((currentChar == 'a' || currentChar == 'c' || currentChar == 'd') && (previousChar == 'a' || previousChar == 'b' || previousChar == 'c' || previousChar == 'd' || previousChar == 'e' || previousChar == 'S' || previousChar == '.'))
            {
                // +, × or ÷ after any operator, '(' or '.' is invalid, as in "5ac3" (5+×3).
                return false;
            }
            // Operator "R" after any of the "abcdeSL.R"
            else if ((currentChar == 'R') && (previousChar == 'a' || previousChar == 'b' || previousChar == 'c' || previousChar == 'd' || previousChar == 'e' || previousChar == 'S' || previousChar == 'L' || previousChar == 'R' || previousChar == '.'))
            {
                // % after an operator, a bracket, another % or '.' is invalid.
                return false;
            }
            // Operator "." after any of the "abcdeSLR."
            else if ((currentChar == '.') && (previousChar == 'a' || previousChar == 'b' || previousChar == 'c' || previousChar == 'd' || previousChar == 'e' || previousChar == 'S' || previousChar == 'L' || previousChar == 'R' || previousChar == '.'))
            {
                // '.' after an operator, bracket, % or another '.' is invalid; the keypad writes
                // "0." in those places.
                return false;
            }
            // Operator "(" after any of the "LR."
            else if ((currentChar == 'S') && (previousChar == 'L' || previousChar == 'R' || previousChar == '.'))
            {
                // '(' right after ')', % or '.' is invalid.
                return false;
            }
            // Operator ")" after any of the "abcdeS."
            else if ((currentChar == 'L') && (previousChar == 'a' || previousChar == 'b' || previousChar == 'c' || previousChar == 'd' || previousChar == 'e' || previousChar == 'S' || previousChar == '.'))
            {
                // ')' after an operator, '(' or '.' is invalid, as in "(5+)".
                return false;
            }
            // Operator "-" after any of the "abcde."
            else if ((currentChar == 'b') && (previousChar == 'a' || previousChar == 'b' || previousChar == 'c' || previousChar == 'd' || previousChar == 'e' || previousChar == '.'))
            {
                // − after an operator or '.' is invalid, as in "5bb3"; after '(' it is allowed.
                return false;
            }
        }
        return true;
    }

    // wrap the expression into lines of at most 18 characters, breaking before an operator
    void updateDisplayText() {
        // Wraps the raw and shown text at the same positions so they stay aligned. Texts over 18
        // characters are broken before the nearest +, −, ×, ÷ or '(' found by looking back from
        // the eighteenth character, and displayCursor moves one place for each newline at or
        // before it. With 25 characters and the only such operator at index 10, the lines are
        // [0,10) and [10,25), and cursor 12 becomes 13.
        expression = expressionBuilder.toString();
        displayExpression = displayBuilder.toString();
        displayCursor = cursorPos;
        numberLength = expression.length();

        lineStart = 0;
        expressionLines = "";
        displayExpressionLines = "";
        wrappedExpression = "";
        wrappedDisplay = "";
        int lineEnd;
        if (numberLength > 18) {
            try {
                do {
                    lineEnd = lineStart + 17;
                    while (lineEnd > lineStart) {
                        currentChar = expression.charAt(lineEnd);
                        // break the line before an operator
                        if (currentChar == 'a' || currentChar == 'b' ||
                                currentChar == 'c' || currentChar == 'd' || currentChar == 'S') {
                            expressionLines = expressionLines + expression.substring(lineStart, lineEnd) + "\n";
                            displayExpressionLines = displayExpressionLines + displayExpression.substring(lineStart, lineEnd) + "\n";
                            if (displayCursor >= lineEnd)
                                displayCursor++;
                            lineStart = lineEnd;
                            break;
                        }
                        // if no operator found, then break after 18 more characters
                        if (lineEnd == lineStart + 1) {
                            // No break point in the window, so the line runs to lineStart + 19
                            // instead.
                            lineEnd = lineEnd + 18;
                            expressionLines = expressionLines + expression.substring(lineStart, lineEnd) + "\n";
                            displayExpressionLines = displayExpressionLines + displayExpression.substring(lineStart, lineEnd) + "\n";
                            if (displayCursor >= lineEnd)
                                displayCursor++;
                            lineStart = lineEnd;
                            break;
                        }
                        lineEnd--;
                    }
                } while (numberLength > lineStart + 17);
                // The remaining tail, at most 17 characters past the last break, is appended
                // unbroken.
                wrappedExpression = expressionLines + expression.substring(lineStart);
                wrappedDisplay = displayExpressionLines + displayExpression.substring(lineStart);
            }
            catch (Exception e) {
                // If any step throws, the shown text is used unwrapped.
                wrappedDisplay = displayExpression;
            }
        }
        else {
            // Short texts are used as they are.
            wrappedExpression = expression;
            wrappedDisplay = displayExpression;
        }
    }

    /**
     * Evaluates expression innermost bracket first. The last '(' and the first ')' after it bound
     * a group with no brackets inside, which ExpressionEvaluator.evaluate computes and substitutes
     * back. Once no '(' remains, the whole string is evaluated into resultText with 'b' turned
     * back into '-'. "S2cS1a2LL" becomes "S2c3L", then "2c3". It returns false if a group is empty
     * or unclosed, or if evaluation fails or throws.
     */
    boolean evaluateExpression()
    {
        while (true) {
            // find next parenthesis "S" from right
            scanStart = expression.lastIndexOf("S");
            // if there are no more "S" then evaluate the whole expression
            if (scanStart == -1) {
                try {
                    // A leading + or − gets a 0 in front so the evaluator sees a binary operation;
                    // the same is done for a group that starts with a sign.
                    if (expression.substring(0,1).equals("a") || expression.substring(0,1).equals("b"))
                        evaluatedResult = ExpressionEvaluator.evaluate("0"+expression);
                    else
                        evaluatedResult = ExpressionEvaluator.evaluate(expression);
                } catch (Exception e) {
                    evaluatedResult = null;
                }
                if (evaluatedResult == null) {
                    return false;
                }
                resultText = evaluatedResult.replaceAll("b", "-");
                return true;
            }
            if (scanStart >= expression.length())
                return false;

            // find the matching ")" after "S"
            scanEnd = expression.indexOf("L", scanStart+1);

            // evaluate expression segment between scanStart+1 and scanEnd
            if (scanEnd == -1 || expression.substring(scanStart+1, scanEnd).equals("")) {
                // An empty group or a '(' without a later ')' fails the whole evaluation.
                return false;
            }
            try {
                if (expression.substring(scanStart+1, scanStart+2).equals("a") || expression.substring(scanStart+1, scanStart+2).equals("b"))
                    evalPart = ExpressionEvaluator.evaluate("0"+expression.substring(scanStart+1, scanEnd));
                else
                    evalPart = ExpressionEvaluator.evaluate(expression.substring(scanStart+1, scanEnd));
            } catch (Exception e) {
                evalPart = null;
            }
            if (evalPart == null) {
                return false;
            }

            // replace "S" + operand + "L" with value of the evaluated operand
            expression = expression.replaceAll("S"+expression.substring(scanStart+1, scanEnd)+"L", evalPart);
            // remove double sign operators (replace "ab" with minus and "bb" with plus)
            expression = expression.replaceAll("ab", "b");
            // If a group's value comes back starting with 'b', substituting it after + or − leaves
            // two signs, which are merged: "5bS2b7L" with the value "b5" gives "5bb5", then "5a5",
            // that is 5 − (2 − 7) = 10.
            expression = expression.replaceAll("bb", "a");
        }
    }

    /**
     * One history row: the shown expression text with its saved " = result" suffix, and the result
     * string, as read from the C and R keys.
     */
    public class CalcEntry {
        public String expression;
        public String result;

        public CalcEntry(String exp, String res) {
            expression = exp;
            result = res;
        }

        public String getExpression() {
            return expression;
        }
        public String getResult() {
            return result;
        }
    }

    /**
     * Background version check. doInBackground fetches the app_url page with Jsoup (30 s timeout)
     * and takes the text of the last sibling of any element whose own text contains "Current
     * Version". onPostExecute, on the UI thread, compares that text with the installed
     * versionName.
     */
    private class VersionChecker extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Document doc = Jsoup
                        .connect(getResources().getString(R.string.app_url) + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com").get();

                if (doc != null) {
                    // If several elements match, the last sibling of the last match wins; with no
                    // match, latestVersion keeps its previous value.
                    for (Element el : doc.getElementsContainingOwnText("Current Version")) {
                        if (el.siblingElements() != null)
                            for (Element el1 : el.siblingElements()) {
                                latestVersion = el1.text();
                            }
                    }
                }
                return latestVersion;
            } catch (Exception e) {
                // Any network or parse failure yields null, which makes onPostExecute do nothing.
                latestVersion = null;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            // Without a version string neither the update dialog nor the review check happens.
            if (latestVersion == null)
                return;

            latestVersion = onlineVersion;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package info cannot be read, the versions are treated as equal, so no
                // update dialog appears.
                currentVersion = latestVersion;
            }
            // Any difference in the version strings, not only a higher number, shows the
            // non-cancelable update dialog.
            if (!currentVersion.equals(latestVersion)) {
                updateDialogBuilder
                        .setMessage(getResources().getString(R.string.version_update))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.go_update), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
                                startActivity(intent);
                                finish();
                            }
                        });
                AlertDialog alertDialog = updateDialogBuilder.create();
                alertDialog.setTitle(getResources().getString(R.string.checkbox));
                alertDialog.show();
            }
            else if (daysBetween(currentDate, firstLaunchDate) > 31)
            {
                // More than 31 whole days since AppCommentDate arms the review prompt, which
                // appears on the next exit.
                showReviewPrompt = true;
            }
            super.onPostExecute(onlineVersion);
        }
    }

    /**
     * Re-applied on every start, so a purchase recorded while the activity was stopped hides the
     * banner when it comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // if purchased, remove any ad
        if (purchaseState >= 1)
            adView.setVisibility(android.view.View.GONE);
        else
            adView.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * Leaving takes two back presses within three seconds. The first shows a toast and opens the
     * window; the second exits, or first asks for a review when showReviewPrompt is set. Either
     * answer stores the current date as AppCommentDate, so the prompt waits another 31 days.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount > 0) {
            backPressCount = 0;
            if (showReviewPrompt) {
                updateDialogBuilder.setMessage(getResources().getString(R.string.ma_reviewexit))
                        .setPositiveButton(getResources().getString(R.string.cd_review_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_bottom);
                                showReviewPrompt = false;
                                prefsEditor.putString("AppCommentDate", currentDate);
                                prefsEditor.commit();
                                MainActivity.super.onBackPressed();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cd_review_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showReviewPrompt = false;
                                prefsEditor.putString("AppCommentDate", currentDate);
                                prefsEditor.commit();
                                MainActivity.super.onBackPressed();
                            }
                        });
                // updateDialogBuilder is shared with the update dialog, so any settings already
                // made on it there, such as setCancelable(false), also apply here.
                AlertDialog alertDialog = updateDialogBuilder.create();
                alertDialog.setTitle(getResources().getString(R.string.appclose));
                alertDialog.show();
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            toastMessage = getResources().getString(R.string.ma_backagain);
            toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toastView = (ViewGroup) toast.getView();
            toastText = (TextView) toastView.getChildAt(0);
            toastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            toast.show();
            backPressCount = 1;
            // Any pending reset is dropped so the three-second window restarts from this press.
            uiHandler.removeMessages(9);
            uiHandler.sendEmptyMessageDelayed(9, 3000);
        }
    }

    /**
     * Forwards resume and pause to the IronSource SDK and to the banner.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        IronSource.onResume(this);
        if (adView != null)
            adView.resume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        IronSource.onPause(this);
        if (adView != null)
            adView.pause();
    }
    /**
     * Releases the banner's resources together with the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    /**
     * Whole days from date2 to date1, both in the "dd.MMM.yyyy HH:mm:ss" US format. The
     * millisecond difference is divided by 86,400,000 and truncated, so 31 days 23 hours counts as
     * 31. An unparseable date gives 0, and date1 earlier than date2 gives a negative count.
     */
    public long daysBetween(String date1, String date2) {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss", new Locale("en", "US"));
        long diff = 0;
        try {
            Date date_1 = myFormat.parse(date1);
            Date date_2 = myFormat.parse(date2);
            diff = date_1.getTime() - date_2.getTime();
        } catch (ParseException e) {
        }
        return diff / (24 * 60 * 60 * 1000);
    }

    /**
     * Adapter over calcItems that shows each row's expression on top and its result, in the chosen
     * decimal format, below.
     */
    private class CalcListAdapter extends ArrayAdapter<CalcEntry> {

        private ArrayList<CalcEntry> items;

        public CalcListAdapter(Context context, int textViewResourceId, ArrayList<CalcEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row view when one is passed in and inflates the row layout only
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row, null);
            }
            CalcEntry entry = items.get(position);
            if (entry != null) {
                TextView topText = (TextView) v.findViewById(R.id.toptext);
                TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
                if (topText != null) {
                    topText.setText(entry.getExpression());
                }
                if(bottomText != null){
                    // Commas are removed before parsing, then the value is formatted with
                    // displayDecimalFormat. An empty result shows "0", and an unparseable one
                    // shows nothing.
                    String resultText = entry.getResult().replaceAll(",","");
                    try {
                        resultText = resultText.length() == 0 ? "": displayDecimalFormat.format(Double.parseDouble(resultText));
                        if (resultText.length() == 0) {
                            bottomText.setText("0");
                        } else {
                            bottomText.setText(resultText);
                        }
                    } catch (Exception e) {
                        bottomText.setText("");
                    }
                }
            }
            return v;
        }
    }
}
