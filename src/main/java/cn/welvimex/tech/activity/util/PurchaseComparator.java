/*
 * Orders purchases by time, newest first: larger getTime values sort before smaller ones, and
 * equal times compare as 0.
 */
package cn.welvimex.tech.activity.util;

import cn.welvimex.tech.persistence.model.Purchase;

import java.util.Comparator;

public class PurchaseComparator implements Comparator<Purchase> {
    @Override
    public int compare (Purchase message1, Purchase message2) {
        if (message1.getTime() > message2.getTime()) {
            return -1;
        } else if (message1.getTime() < message2.getTime()) {
            return 1;
        } else {
            return 0;
        }
    }
}
