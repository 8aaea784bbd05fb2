// Stand-in for the XG push SDK's XGPushShowedResult (not served): no member is called.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
