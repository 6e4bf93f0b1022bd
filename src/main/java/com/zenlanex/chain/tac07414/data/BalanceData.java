/*
 * Holds one calendar day's day number and payment amount, exposed only through getters.
 */
package com.zenlanex.chain.tac07414.data;

/**
 * カレンダーの1日分の収支（日と金額）
 */
public class BalanceData {
    private int day;
    private int payment;

    public int getDay() {
        return day;
    }

    public int getPayment() {
        return payment;
    }
}
