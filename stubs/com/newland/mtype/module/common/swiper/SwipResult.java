/*
 * Stand-in for the ME11 card reader's SDK (type 2): com.newland.mtype.module.common.swiper.SwipResult,
 * the result of a swipe. The getters are the ones RequestCardActivity calls; the constructor and
 * the name of the nested Account are invented (the SDK's are not visible here).
 */
package com.newland.mtype.module.common.swiper;

public class SwipResult {
    private final byte[] secondTrackData;
    private final Account account;

    public SwipResult(byte[] secondTrackData, String acctNo) {
        this.secondTrackData = secondTrackData;
        this.account = new Account(acctNo);
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public Account getAccount() {
        return account;
    }

    public static class Account {
        private final String acctNo;

        Account(String acctNo) {
            this.acctNo = acctNo;
        }

        public String getAcctNo() {
            return acctNo;
        }
    }
}
