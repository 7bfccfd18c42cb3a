/*
 * Runs a two-screen split-bill dialog for one table. The first screen lists the table's order
 * items and lets the user tick which ones go on a new bill; the second takes the cash paid and
 * shows the change. Ticks live only in a working copy of the items until OK on the payment screen,
 * when paidBill writes a bill row, marks every ticked item paid and every unticked one unpaid,
 * then tells the activity. The title, the change field and the Next button all read the same tick
 * state, and Cancel or a tap outside restores the ticks from the snapshot taken at construction.
 */
package com.brimetia.waiterapp.Billing

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.annimon.stream.Stream
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Order.ItemAdapterOrderItemBillCheck
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

/**
 * Extends AlertDialog.Builder, but the dialog the user sees comes from a second builder and is
 * stored in dialog; all wiring happens in init, so constructing the object also shows it.
 */
@Suppress("RedundantLambdaArrow")
class BillingDialog(
    private val activity: BillActivity,
    internal val _context: Context,
    private val currentTableName: String,
    menuSidenotesOrderItems: ArrayList<MenuSidenoteOrderItem>
) : AlertDialog.Builder(_context) {
    /**
     * The check screen and the payment screen; showItems and showPayment keep exactly one of them
     * visible, and the button handlers branch on which one is.
     */
    private var check_layout: LinearLayout? = null
    private var payment_layout: LinearLayout? = null
    /**
     * Working list that the adapter displays and whose isPaid flags the row taps toggle.
     */
    private val orderItems = ArrayList<MenuSidenoteOrderItem>()
    /**
     * Snapshot built the same way at construction; resetChecks copies its entries back into
     * orderItems.
     */
    private val orderItemsClone = ArrayList<MenuSidenoteOrderItem>()
    /**
     * Three adapters, all opened for writing in init; paidBill sends order item, statistics and
     * bill writes through separate ones.
     */
    private val mySQLiteAdapterOrderItems = SQLiteAdapter(_context)
    private val mySQLiteAdapterStatistics = SQLiteAdapter(_context)
    private val mySQLiteAdapterBills = SQLiteAdapter(_context)
    private val itemAdapterOrderItemBillCheck: ItemAdapterOrderItemBillCheck
    private val prefs: SharedPreferences
    /**
     * Currency label from the app prefs, falling back to the string resource; used in the title
     * and both field labels.
     */
    private val currency: String?
    internal val paid: EditText
    /**
     * Change field, written only by the paid field's TextWatcher.
     */
    private val retur: EditText
    private val dialog: AlertDialog

    init {
        mySQLiteAdapterOrderItems.openToWrite()
        mySQLiteAdapterStatistics.openToWrite()
        mySQLiteAdapterBills.openToWrite()
        run {
            this.orderItems.addAll(Stream.of(menuSidenotesOrderItems).map { orderItem ->
                orderItem.clone() as MenuSidenoteOrderItem
            }.toList())
        }
        run {
            this.orderItemsClone.addAll(Stream.of(menuSidenotesOrderItems).map { orderItem ->
                orderItem.clone() as MenuSidenoteOrderItem
            }.toList())
        }
        itemAdapterOrderItemBillCheck = ItemAdapterOrderItemBillCheck(_context, orderItems)
        prefs = _context.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        currency = prefs.getString("com.brimetia.waiterapp.currency", _context.getString(R.string.currency))
        val inflater = _context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val viewDialog = inflater.inflate(R.layout.paying____, null, false)
        val builder = AlertDialog.Builder(_context)
        builder.setView(viewDialog)
        setPayingLayouts(viewDialog)
        paid = viewDialog.findViewById(R.id.billing_paid_amount)
        retur = viewDialog.findViewById(R.id.billing_return_amount)
        val paidText = viewDialog.findViewById<TextView>(R.id.billing_payed_amount_text)
        val returnText = viewDialog.findViewById<TextView>(R.id.billing_return_amount_text)
        paidText.text = _context.resources.getString(R.string.billing_paid) + " " + currency
        returnText.text = _context.resources.getString(R.string.billing_return) + " " + currency
        // Buttons get null listeners here and real ones in setDialogActions after show, because
        // AlertDialog buttons exist only once shown, and a listener set directly on the button
        // replaces the default dismiss-on-click.
        builder.setPositiveButton(R.string.okcaps, null)
        builder.setNegativeButton(R.string.cancelcaps, null)
        builder.setTitle(R.string.split_bill)
        dialog = builder.show()
        if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
            dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else {
            dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
        val lv = viewDialog.findViewById<ListView>(R.id.check_choice_list)
        lv.adapter = itemAdapterOrderItemBillCheck
        lv.divider = null
        // Tapping a row finds its item by the id shown in the row, flips isPaid in the working
        // list only, and refreshes the title total and the Next button.
        lv.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
            val id = view.findViewById<TextView>(R.id.item_id).text.toString()
            val pos = Stream.of(orderItems).map { item -> item.orderItem!!.id }.toList().indexOf(id)
            orderItems[pos].orderItem!!.isPaid = !orderItems[pos].orderItem!!.isPaid
            itemAdapterOrderItemBillCheck.notifyDataSetChanged()
            dialog.setTitle(paidTitle)
            checkEnablingNextButton()
        }
        // Order matters: these steps need the shown dialog's buttons, and showItems starts on the
        // check screen with the title total.
        setDialogActions()
        setPaidEdittextListeners()
        showItems(viewDialog)
        setView(viewDialog)
        checkEnablingNextButton()
    }

    // Next number after the highest existing bill number
    private val billNumber: Int
        get() {
            val currentBillNumbers = activity.bills!!
            val billString = _context.resources.getString(R.string.bill)
            // Every bill name must be the bill string plus an integer, or toInt throws; with bill
            // string "Bill", names "Bill 3" and "Bill 7" give 3 and 7, so the next number is 8,
            // and no bills give 1.
            val currentBillNumberList = Stream.of(currentBillNumbers).map { bill ->
                bill.name!!.replace(billString, "").trim().toInt()
            }.toList()
            val max = currentBillNumberList.maxOrNull()
            return if (max != null) max + 1 else 1
        }

    private val paidTitle: String
        get() = _context.resources.getString(R.string.bill) + " " + currentTableName + " (" + currency + " " + currentPrice + ")"

    private val currentPrice: String
        get() {
            // Sums the database total of each ticked item and formats it with a dot decimal via
            // Locale.US so the change watcher can parse it back; ticked totals 12.5 and 3.25 give
            // "15.75", nothing ticked gives "0.00".
            val total = Stream.of(orderItems).filter { item -> item.orderItem!!.isPaid }.mapToDouble { item: MenuSidenoteOrderItem ->
                mySQLiteAdapterOrderItems.get_total_price_order_item(item.orderItem!!.id!!)
            }.sum()
            return String.format(Locale.US, "%.2f", total)
        }

    private fun checkEnablingNextButton() {
        val nextButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Next/OK is enabled only while at least one item is ticked; this runs after each tap and
        // once at the end of init.
        nextButton.isEnabled = Stream.of(orderItems).anyMatch { item -> item.orderItem!!.isPaid }
    }

    private fun setPayingLayouts(viewDialog: View) {
        payment_layout = viewDialog.findViewById(R.id.billing_layout)
        check_layout = viewDialog.findViewById(R.id.check_layout)
    }

    private fun setDialogActions() {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { view ->
            if (check_layout!!.visibility == View.VISIBLE) {
                resetBill()
                dismiss()
            } else if (payment_layout!!.visibility == View.VISIBLE) {
                showItems(view)
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // On the check screen OK moves to payment; on the payment screen it saves the bill and
            // closes, or keeps the screen open when the paid amount is not a number.
            if (check_layout!!.visibility == View.VISIBLE) {
                showPayment()
            } else if (paidBill()) {
                dismiss()
            }
        }
        // Tapping outside or pressing back cancels, which restores the ticks the same way Cancel
        // does.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener {
            resetBill()
            dismiss()
        }
    }

    private fun clearPaidAmount() {
        paid.setText("")
    }

    private fun resetBill() {
        resetChecks()
    }

    /**
     * Replaces the working list with the snapshot's entries, so the list shows the ticks as they
     * were at construction.
     */
    private fun resetChecks() {
        orderItems.clear()
        orderItems.addAll(orderItemsClone)
        itemAdapterOrderItemBillCheck.notifyDataSetChanged()
    }

    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(_context, msg, shortOrLong, type, show)
    }

    private fun paidBill(): Boolean {
        val paidAmount = paid.text.toString()
        // A non-numeric amount shows an error toast and returns false, so the OK handler leaves
        // the payment screen open.
        if (!isNumeric(paidAmount)) {
            showToast(_context.getString(R.string.notValidPrice), Toast.LENGTH_SHORT, ShowToast.ERROR, true)
            return false
        }
        // Ticked ids go on the bill; unticked ids are collected too so their rows are explicitly
        // cleared below.
        val itemIds = Stream.of(orderItems)
            .filter { item -> item.orderItem!!.isPaid }
            .map { item -> item.orderItem!!.id!! }
            .toList() as ArrayList<String>
        val notBilledItemIds = Stream.of(orderItems)
            .filter { item -> !item.orderItem!!.isPaid }
            .map { item -> item.orderItem!!.id!! }
            .toList()
        // The amount passes through Float before widening and is stored with two decimals, so
        // "20.5" is saved as "20.50".
        val paidValue = paidAmount.toFloat().toDouble()
        // The name uses billNumber, so it depends on activity.bills holding the table's current
        // bills at this point.
        val billName = _context.resources.getString(R.string.bill) + " " + billNumber
        val billId = UUID.randomUUID().toString()
        val bill = Bill(
            billId,
            billName,
            itemIds,
            paidValue,
            BillingType.BILL
        )
        mySQLiteAdapterBills.insert_bill(billId, String.format(Locale.US, "%.2f", bill.paidAmount), bill.billingType, bill.name)
        // Each ticked item gets the new bill id and paid set to true in both the order item and
        // statistics tables.
        for (itemId in bill.itemIds!!) {
            mySQLiteAdapterOrderItems.update_bill_order_item(itemId, billId)
            mySQLiteAdapterStatistics.update_bill_order_item_statistics(itemId, billId)
            mySQLiteAdapterOrderItems.update_paid_order_item_by_item_id(itemId, true)
            mySQLiteAdapterStatistics.update_paid_order_item_statistics_by_item_id(itemId, true)
        }
        // Unticked items are set to no bill and unpaid in both tables, undoing any earlier
        // assignment.
        for (itemId in notBilledItemIds) {
            mySQLiteAdapterOrderItems.update_bill_order_item(itemId, null)
            mySQLiteAdapterStatistics.update_bill_order_item_statistics(itemId, null)
            mySQLiteAdapterOrderItems.update_paid_order_item_by_item_id(itemId, false)
            mySQLiteAdapterStatistics.update_paid_order_item_statistics_by_item_id(itemId, false)
        }
        // After the writes the working list is reset, ticked items are removed from it, the amount
        // field is cleared and the activity is notified; the OK handler then closes the dialog.
        resetBill()
        removeBill()
        clearPaidAmount()
        activity.paidBill()
        return true
    }

    /**
     * Accepts whatever parseDouble accepts; an empty string throws and so counts as not numeric.
     */
    private fun isNumeric(str: String): Boolean {
        return try {
            java.lang.Double.parseDouble(str)
            true
        } catch (nfe: NumberFormatException) {
            false
        }
    }

    private fun removeBill() {
        // Iterates over a copy so that removing from orderItems does not disturb the stream being
        // walked.
        val toBeDeletedOrderItems = orderItems.clone() as ArrayList<MenuSidenoteOrderItem>
        Stream.of(toBeDeletedOrderItems).filter { item -> item.orderItem!!.isPaid }.forEach { orderItem -> orderItems.remove(orderItem) }
    }

    private fun setPaidEdittextListeners() {
        paid.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard Done key acts as OK, so it either saves the bill or shows the
                // invalid-amount toast.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        // Showing the keyboard on focus pairs with requestFocus in showPayment.
        paid.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val imm = _context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(paid, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        paid.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Change is paid minus the ticked total: "20" against "15.75" shows "4.25",
            // underpaying gives a negative value, an empty field shows nothing, and text
            // parseDouble rejects shows Error.
            override fun afterTextChanged(s: Editable) {
                val paidAmount = s.toString()
                var returnAmount: String
                try {
                    val parsedPaidAmountValue = java.lang.Double.parseDouble(paidAmount)
                    val parsedPriceValue = java.lang.Double.parseDouble(currentPrice)
                    returnAmount = String.format(Locale.US, "%.2f", parsedPaidAmountValue - parsedPriceValue)
                } catch (e: NumberFormatException) {
                    returnAmount = if (paidAmount == "") "" else "Error"
                }

                retur.setText(returnAmount)
            }
        })
    }

    private fun dismiss() {
        // Clears the entered amount before closing, as every close path goes through here.
        clearPaidAmount()
        dialog.dismiss()
    }

    private fun showItems(v: View) {
        // Returns to the check screen: hides the keyboard, relabels the buttons Cancel and Next,
        // and refreshes the title total.
        hideKeyboard(v)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.cancelcaps)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.nextcaps)
        payment_layout!!.visibility = View.GONE
        check_layout!!.visibility = View.VISIBLE
        dialog.setTitle(paidTitle)
    }

    private fun showPayment() {
        // Relabels the buttons Back and OK, which the negative and positive handlers match by
        // checking which layout is visible.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.backcaps)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.okcaps)
        check_layout!!.visibility = View.GONE
        payment_layout!!.visibility = View.VISIBLE
        dialog.setTitle(paidTitle)
        // Focusing the field fires its focus listener, which shows the keyboard; the caret move is
        // posted so it runs on a later pass of the UI thread.
        paid.requestFocus()
        paid.post {
            paid.setSelection(paid.text.length)
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = _context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
