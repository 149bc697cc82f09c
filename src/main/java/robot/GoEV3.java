package robot;

/**
 * Thread que executa as ordens de movimento do BufferComandosEV3: liga os motores sincronizados e
 * pára-os quando o motor exterior tiver rodado os graus pedidos. Uma ordem mais recente substitui a
 * que está em curso, por isso parar interrompe logo um movimento.
 */
public class GoEV3 extends Thread {

  private static final int periodo = 5;  // ms entre leituras do tacómetro
  private BufferComandosEV3 bc;
  private ProtocoloEV3 ip;
  private volatile boolean terminar;

  public GoEV3(BufferComandosEV3 bufferComandos, ProtocoloEV3 intPrivado) {
    bc = bufferComandos;
    ip = intPrivado;
    terminar = false;
    setDaemon(true);
  }

  @Override
  public void run() {
    while (!terminar) {
      ComandoEV3 c = bc.getComando(100);
      if (c != null) executar(c);
    }
  }

  private void executar(ComandoEV3 c) {
    int motores = c.getMotorInterior() | c.getMotorExterior();
    if (c.getVelocidadeInterior() != 0 || c.getVelocidadeExterior() != 0) {
      int inicio = ip.tacometro(c.getMotorExterior());
      // 0 passos: o EV3 mantém os motores ligados até receber off
      ip.mover(motores, c.getVelocidadeExterior(), c.getPercentagemExterior());
      // graus contados numa ou noutra direção, pois a velocidade pode ser negativa
      while (!terminar && Math.abs(ip.tacometro(c.getMotorExterior()) - inicio) < c.getAnguloExterior()) {
        if (bc.haComandos()) {
          // há uma ordem mais recente: esta fica por aqui
          bc.comandoAcabado();
          return;
        }
        adormecer(periodo);
      }
    }
    ip.off(motores);
    bc.comandoAcabado();
  }

  /**
   * Acaba a thread em pouco tempo; um movimento em curso é parado primeiro.
   */
  public void terminar() {
    terminar = true;
  }

  private void adormecer(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {}
  }
}
