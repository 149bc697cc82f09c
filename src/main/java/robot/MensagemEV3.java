package robot;

/**
 * Uma mensagem trocada com o EV3: os seus bytes, sem os 2 bytes do tamanho.
 */
public class MensagemEV3
{
    private byte[] msg = new byte[0];

    public byte[] getMsg() {
        return msg;
    }

    public void setMsg(byte[] msg) {
        this.msg = msg;
    }

    public int length() {
        return msg.length;
    }
}
