/*
 * Holds the order details returned by AccountAPI.getOrderInfo, filled by Gson from the response
 * content. Gson matches JSON keys to these field names exactly, so the capitalised names such as
 * PID must stay as written. All values, including price and isContract, are kept as strings.
 * AccountAPI.gotoOrder passes every field except Pchannel to OrderManager.toOrder.
 */
package tv.telvador.bean;

public class DbOrderReturnInfo {

    private String PID;
    private String Pname;
    private String Pprice;
    private String Pdesc;
    private String Pchannel;
    private String order;
    private String extra;
    /**
     * Kept as a String and forwarded unparsed to OrderManager.toOrder.
     */
    private String isContract;

    public String getPID() {
        return PID;
    }

    public void setPID(String PID) {
        this.PID = PID;
    }

    public String getPname() {
        return Pname;
    }

    public void setPname(String pname) {
        Pname = pname;
    }

    public String getPprice() {
        return Pprice;
    }

    public void setPprice(String pprice) {
        Pprice = pprice;
    }

    public String getPdesc() {
        return Pdesc;
    }

    public void setPdesc(String pdesc) {
        Pdesc = pdesc;
    }

    public String getPchannel() {
        return Pchannel;
    }

    public void setPchannel(String pchannel) {
        Pchannel = pchannel;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getIsContract() {
        return isContract;
    }

    public void setIsContract(String isContract) {
        this.isContract = isContract;
    }

    /**
     * Used by AccountAPI to log each order response.
     */
    @Override
    public String toString() {
        return "DbOrderReturnInfo{" +
                "PID='" + PID + '\'' +
                ", Pname='" + Pname + '\'' +
                ", Pprice='" + Pprice + '\'' +
                ", Pdesc='" + Pdesc + '\'' +
                ", Pchannel='" + Pchannel + '\'' +
                ", order='" + order + '\'' +
                ", extra='" + extra + '\'' +
                ", isContract='" + isContract + '\'' +
                '}';
    }
}
