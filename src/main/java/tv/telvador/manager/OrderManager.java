package tv.telvador.manager;

import android.app.Activity;
import android.content.Intent;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.gcssloop.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

/**
 * Starts the pay screen for a purchase; the channel id passed at construction goes with every
 * order.
 */
public class OrderManager{

    private Activity mActivity;
    private String mChannelId;

    public OrderManager(Activity activity, String channelId) {
        this.mActivity = activity;
        this.mChannelId = channelId;
    }

    /**
     * 下单(当贝市场)
     *
     * @param pid         当贝计费点号
     * @param productName 商品名称
     * @param price       计费点单项价格
     * @param desc        商品描述
     * @param tradeNo     开发者订单号
     * @param extra       自定义字段
     */
    public void toOrder(String pid, String productName, String price, String desc, String tradeNo, String extra, String isContract) {

        Logger.i("toOrder");
        Logger.i("channelId: " + mChannelId);
        Logger.i("pid: " + pid + ", productName:" + productName);
        Logger.i("price: " + price + ", desc:" + desc + ", tradeNo:" + tradeNo);
        Logger.i("extra: " + extra + ", isContract:" + isContract);

        Intent pay = new Intent();
        pay.setClass(mActivity, DangBeiPayActivity.class);
        // These keys are the names under which the pay screen receives each value; a renamed key
        // passes nothing under the old name.
        pay.putExtra("PID", pid);//计费点
        pay.putExtra("Pname", productName);//商品名称
        pay.putExtra("Pprice", price);//计费点单项价格
        pay.putExtra("Pdesc", desc);//商品描述
        pay.putExtra("Pchannel", mChannelId);//渠道
        pay.putExtra("order", tradeNo);//开发者订单
        pay.putExtra("extra", extra);//附加参数
        pay.putExtra("isContract", isContract);
        // Request code 0: the result comes back to this activity's onActivityResult with that
        // code.
        mActivity.startActivityForResult(pay, 0);
    }

    /**
     * 生成交易订单号
     *
     * @return
     */
    private String generateOutTradNo() {
        StringBuilder outTradeNumberBuilder = new StringBuilder();
        outTradeNumberBuilder.append("XM");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(Calendar.getInstance().getTime());
        outTradeNumberBuilder.append(time);
        String uuid = UUID.randomUUID().toString();
        String uuidStr = uuid.replaceAll("-", "");
        outTradeNumberBuilder.append(uuidStr.substring(0, 18));
        Logger.i("outTradeNo:" + outTradeNumberBuilder.toString());
        return outTradeNumberBuilder.toString();
    }
}
