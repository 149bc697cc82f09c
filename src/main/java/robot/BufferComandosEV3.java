package robot;

import java.util.LinkedList;

/**
 * Passa as ordens de movimento do RobotEV3 à thread GoEV3, pela ordem em que foram dadas. Uma
 * ordem que não é assíncrona faz putComando esperar até o GoEV3 a acabar (ou a trocar por uma
 * ordem mais recente).
 */
public class BufferComandosEV3 {

  private LinkedList<ComandoEV3> comandos = new LinkedList<ComandoEV3>();
  private long postos = 0;    // ordens postas no buffer
  private long acabados = 0;  // ordens que o GoEV3 acabou ou trocou por outra

  public synchronized void putComando(ComandoEV3 c) {
    // guarda uma cópia, pois o RobotEV3 volta a preencher o mesmo ComandoEV3
    comandos.addLast(new ComandoEV3(c));
    long n = ++postos;
    notifyAll();
    while (!c.isAssincrono() && acabados < n) {
      try {
        wait();
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * A ordem mais antiga por executar, ou null se nenhuma chegar em millis ms.
   */
  public synchronized ComandoEV3 getComando(long millis) {
    if (comandos.isEmpty()) {
      try {
        wait(millis);
      } catch (InterruptedException e) {}
    }
    return comandos.pollFirst();
  }

  public synchronized boolean haComandos() {
    return !comandos.isEmpty();
  }

  // o GoEV3 acabou (ou trocou por outra) a ordem mais antiga que tirou do buffer
  public synchronized void comandoAcabado() {
    acabados++;
    notifyAll();
  }
}
