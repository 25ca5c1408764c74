/*
 * Shows the user's account statement for a date range as a list of tappable rows, with an
 * opening/closing balance header and added/withdrawn/count footers. onCreate wires the views and
 * two date-picker dialogs, then firstUpdate loads the last three days. Each load runs
 * GetBalanceTask, which calls the account_statement action off the main thread and rebuilds
 * cellsContainer in onPostExecute. The two DatePickers hold the chosen range: the dialogs copy
 * their dates into the edit boxes for display, and onSubmit reads the pickers directly. The buy
 * button hands off to PurchaseHelper, and onActivityResult forwards its result.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.info.TournamentInfoActivity;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItem;
import com.syvavex.base.manageaccount.BalanceCell.BalanceItemType;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity{
    TextView headerText;
    LinearLayout cellsContainer;
    List<BalanceItem> list;
    DatePicker startDatePicker, endDatePicker;
    EditText startEdit, endEdit;
    TextView addedTitcketsLabel, withdrawnTitcketsLabel, totalLabel;
    GetBalanceTask balanceTask;
    PurchaseHelper mPurchaseHelper;

    /**
     * Shared by every instance for the edit boxes and the header dates, e.g. "Mar 05 2024"-style
     * text in the locale named by the R.string.locale resource.
     */
    static SimpleDateFormat df;

    static {
        // Runs when the class loads, so BaseApplication's instance must already exist by then.
        String locale = BaseApplication.getInstance().getString(R.string.locale);
        df = new SimpleDateFormat("MMM dd yyyy", new Locale(locale));
        df.setTimeZone(TimeZone.getDefault());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_layout);
        list = new ArrayList<BalanceItem>();
        initControls();
        // initControls must run first, because firstUpdate initialises the pickers it creates.
        firstUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling triggers onCancelled, which dismisses the progress dialog; only the most
        // recent task is referenced here.
        balanceTask.cancel(true);
    }

    private BalanceCell createCell(final BalanceItem item) {
        View separator = new View(this);
        separator.setBackgroundColor(0xff777777);
        // Each row is preceded by a 2dp grey separator, so the container alternates separator,
        // cell.
        cellsContainer.addView(separator, LayoutParams.FILL_PARENT, DIPConvertor.dptopx(2));

        BalanceCell cell = (BalanceCell) getLayoutInflater().inflate(R.layout.balance_cell, cellsContainer, false);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User cur = User.getCurrentUser();
                // UNKNOWN rows get no case, so tapping them does nothing.
                switch (item.getType()) {
                    case MATCH: {
                        // Only the user name is URL-encoded; the row id and session are inserted
                        // into the query as given.
                        String url = String.format("https://www.arcade-portal.example/cgi-bin/show_mt.plx?tid=%s&partner=GC&a_usr=%s&a_sid=%s", item.getId(), URLEncoder.encode(cur.getUser()), cur.getSession());
                        Intent intent = new Intent(BalanceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        break;
                    }
                    case VIRTUAL_GOODS: {
                        String url = String.format("https://www.arcade-portal.example/cgi-bin/vgoodinfo.plx?id=%s&a_usr=%s&a_sid=%s", item.getId(), URLEncoder.encode(cur.getUser()), cur.getSession());
                        Intent intent = new Intent(BalanceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        break;
                    }
                    case ARCADE_TOURNEY: {
                        Intent intent = new Intent(BalanceActivity.this, TournamentInfoActivity.class);
                        intent.putExtra("tournament_id", item.getId());
                        startActivity(intent);
                        break;
                    }
                }

            }
        });
        cell.setBalance(item);
        cellsContainer.addView(cell);
        return cell;
    }


    /**
     * Used when a successful response has no rows, or when the first row fails to parse.
     */
    private void createEmptyCell() {
        View separator = new View(this);
        separator.setBackgroundColor(0xff777777);
        cellsContainer.addView(separator, LayoutParams.FILL_PARENT, DIPConvertor.dptopx(2));

        TextView notFound = new TextView(this);
        notFound.setGravity(Gravity.CENTER);
        notFound.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        notFound.setTypeface(Typeface.DEFAULT_BOLD);
        notFound.setText(R.string.not_found);
        cellsContainer.addView(notFound, LayoutParams.FILL_PARENT, DIPConvertor.dptopx(48));
    }

    private void initControls() {
        cellsContainer = (LinearLayout) findViewById(R.id.cellsContainer);
        headerText = (TextView) findViewById(R.id.balance_header_text);
        startEdit = (EditText) findViewById(R.id.startEdit);
        endEdit = (EditText) findViewById(R.id.endEdit);
		addedTitcketsLabel = (TextView) findViewById(R.id.addedTitcketsLabel);
        withdrawnTitcketsLabel = (TextView) findViewById(R.id.withdrawnTitcketsLabel);
        totalLabel = (TextView) findViewById(R.id.totalLabel);
        withdrawnTitcketsLabel.setTextColor(0xFFF00000);
        addedTitcketsLabel.setTextColor(0xFF008000);

        // Created in code rather than from the layout; they are the real source of the range sent
        // to the server.
        startDatePicker = new DatePicker(this);
        endDatePicker = new DatePicker(this);

        AlertDialog.Builder startDialogBuilder = new AlertDialog.Builder(this);
        startDialogBuilder.setCancelable(true);
        startDialogBuilder.setView(startDatePicker);
        startDialogBuilder.setTitle(R.string.from);
        startDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deprecated Date constructor takes years since 1900 and a 0-based month, so
                // picker year 2024 becomes 124.
                Date date = new Date(startDatePicker.getYear() - 1900, startDatePicker.getMonth(), startDatePicker.getDayOfMonth());
                startEdit.setText(df.format(date.getTime()));
            }
        });

        startDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Both dialogs are built once and reused; Cancel only dismisses, leaving any value already
        // scrolled to in the picker.
        final Dialog startDialog = startDialogBuilder.create();

        AlertDialog.Builder endDialogBuilder = new AlertDialog.Builder(this);
        endDialogBuilder.setCancelable(true);
        endDialogBuilder.setView(endDatePicker);
        endDialogBuilder.setTitle(R.string.To);
        endDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Date date = new Date(endDatePicker.getYear() - 1900, endDatePicker.getMonth(), endDatePicker.getDayOfMonth());
                endEdit.setText(df.format(date.getTime()));
            }
        });

        endDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog endDialog = endDialogBuilder.create();

        startEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDialog.show();
            }
        });

        endEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.show();
            }
        });
        // In ONLY_FREE mode the ticket help texts are hidden, and so is the buy button when the
        // layout contains one.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE){
            findViewById(R.id.balance_ticket_help_top).setVisibility(View.GONE);
            findViewById(R.id.balance_ticket_help_bottom).setVisibility(View.GONE);
            View buyButton = findViewById(R.id.buyTickets);
            if (buyButton != null){
                buyButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the range from the pickers, not from the edit text, so the edit boxes only mirror the
     * selection.
     */
    public void onSubmit(View v) {
        refresh(new GregorianCalendar(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker.getDayOfMonth()), new GregorianCalendar(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth()));
    }

    private void firstUpdate() {
        Calendar endCal = new GregorianCalendar();
        Calendar startCal = new GregorianCalendar();
        // Default range is three days ago through today; the same dates are pushed into the
        // pickers so a plain Submit repeats it.
        startCal.add(Calendar.DATE, -3);
        startDatePicker.init(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH), null);
        endDatePicker.init(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH), null);
        refresh(startCal, endCal);
    }

    /**
     * Each call starts a new task and replaces the reference that onPause cancels.
     */
    public void refresh(Calendar dateStart, Calendar dateEnd) {
        balanceTask = new GetBalanceTask();
        balanceTask.execute(dateStart, dateEnd);
    }


    public void buyTickets(View view) {
        // Only constructs the helper; the purchase flow is left to PurchaseHelper with this
        // activity as its host.
        mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 10001 are forwarded to the helper created in buyTickets.
        if (requestCode == 10001) {
            mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
               Toast.makeText(getApplicationContext(),"Hello ", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Takes two Calendars (start, end), returns the raw response map, and shows a progress dialog
     * for the whole request.
     */
    private class GetBalanceTask extends AsyncTask<Calendar, Void, Map<String, String>> {
        ProgressDialog pD;

        /**
         * Kept so onPostExecute can format the same dates into the header and edit boxes.
         */
        Calendar dateStart, dateEnd;

        @Override
        protected void onPreExecute() {
            pD = ProgressDialog.show(BalanceActivity.this, getString(R.string.loading), getString(R.string.wait));
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(Calendar... params) {
            dateStart = params[0];
            dateEnd = params[1];
            Integer fy = dateStart.get(Calendar.YEAR);
            // Calendar months are 0-based, so March (MONTH 2) is sent as fm "3"; days and years
            // are sent unchanged.
            Integer fm = dateStart.get(Calendar.MONTH) + 1;
            Integer fd = dateStart.get(Calendar.DAY_OF_MONTH);
            Integer ty = dateEnd.get(Calendar.YEAR);
            Integer tm = dateEnd.get(Calendar.MONTH) + 1;
            Integer td = dateEnd.get(Calendar.DAY_OF_MONTH);

            Map<String, String> info = new HashMap<String, String>();
            info.put("fy", fy.toString());
            info.put("ty", ty.toString());
            info.put("fm", fm.toString());
            info.put("tm", tm.toString());
            info.put("fd", fd.toString());
            info.put("td", td.toString());

            // Any failure is swallowed and returns null, which onPostExecute reports with the
            // generic try-again message.
            try {
                return ApiWrapper.requestAction("account_statement", info);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Without this the progress dialog would stay up after onPause cancels the task.
            pD.dismiss();
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            pD.dismiss();
            if (result != null) {
                // A code of 0 means success; any other code shows the server's descr text instead.
                if (Integer.parseInt(result.get("code")) == 0) {
                    // The old rows are removed before parsing, so a parse failure still leaves the
                    // container cleared.
                    cellsContainer.removeAllViews();
                    List<BalanceItem> list = new ArrayList<BalanceItem>();
                    try {
                        JSONArray rows = new JSONArray(result.get("rows"));

                        double totalAdd = 0;
                        double totalWithdrawn = 0;

                        String startBalance = "";
                        String endBalance = "";

                        // Rows are treated as newest first: acct_stamps 50, 40, 30 give endBalance
                        // 50 from the first row and startBalance 30 from the last.
                        boolean isFirst = true;
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);

                            BalanceItemType type = BalanceItemType.UNKNOWN;
                            if (!row.isNull("type")) {
                                type = BalanceItemType.fromString(row.getString("type"));
                            }

                            BalanceItem balanceItem = new BalanceItem(row.getString("event_id"),
                                    row.getString("description"),
                                    "Time EST: " + row.getString("date") + ", " + row.getString("time"),
                                    row.getString("amount"),
                                    "Balance " + row.getString("acct_stamp"),
                                    type);
                            list.add(balanceItem);

                            // Zero amounts count as withdrawals; amounts 5, -2, 0 give added 5 and
                            // withdrawn -2, so the withdrawn total stays zero or negative.
                            if (row.getDouble("amount") > 0) {
                                totalAdd += row.getDouble("amount");
                            } else {
                                totalWithdrawn += row.getDouble("amount");
                            }
                            if (isFirst) {
                                isFirst = false;
                                endBalance = row.getString("acct_stamp");
                            }
                            startBalance = row.getString("acct_stamp");
                        }

                        // No rows leaves startBalance empty, so the header is blanked rather than
                        // showing empty balances.
                        if (TextUtils.isEmpty(startBalance)) {
                            headerText.setText("");
                        } else {
                            String text = String.format(getResources().getString(R.string.balance_header2),
                                    df.format(dateStart.getTime()),
                                    startBalance,
                                    df.format(dateEnd.getTime()),
                                    endBalance);
                            headerText.setText(text);
                        }

                        Log.d(df.format(dateStart.getTime()));
                        startEdit.setText(df.format(dateStart.getTime()));
                        endEdit.setText(df.format(dateEnd.getTime()));

                        // The count is the number of rows in the response, not the number that
                        // parsed.
                        totalLabel.setText(String.format(getResources().getString(R.string.balance_footer1), rows.length()));
                        addedTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer2), totalAdd));
                        withdrawnTitcketsLabel.setText(String.format(getResources().getString(R.string.balance_footer3), totalWithdrawn));
                    } catch (JSONException e) {
                        if (Log.LOG_ENABLED) {
                            Log.d("Cannot get account statement");
                            e.printStackTrace();
                        }
                    }
                    if (list.size() == 0) {
                        createEmptyCell();
                    } else {
                        for (BalanceItem item : list) {
                            createCell(item);
                        }
                    }
                } else {
                    // The server's descr string is shown as is in the error box.
                    MessageBox.show(BalanceActivity.this, R.string.error, result.get("descr"));
                }
            } else {
                MessageBox.show(BalanceActivity.this, R.string.error, R.string.try_again);
            }
        }
    }
}
