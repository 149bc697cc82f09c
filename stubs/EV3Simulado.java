/*
 * EV3Simulado: substituto simples do tijolo LEGO EV3, para experimentar e testar a biblioteca sem
 * robot. Não é o EV3: é um programa à parte, na sua própria JVM, sobre o emulador da BlueCove
 * (bluecove-emu). É o mestre do emulador, aparece como o dispositivo "EV3" (0016535D7E2D) com um
 * servidor SPP no canal RFCOMM 1, e aceita uma ligação de cada vez. Descodifica os comandos diretos
 * que IntPrivadoEV3_2018 constrói, simula os motores (contagem = velocidade% x 10 graus por
 * segundo) e os sensores dados na linha de comandos, responde como o EV3 e escreve uma linha por
 * operação.
 *
 * Uso: java EV3Simulado [porto:tipo:valor ...]   por exemplo 0:30:42.5 (porto 0, ultrassom, 42.5)
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class EV3Simulado {

  private static final int semSensor = 126;   // tipo de um porto sem sensor
  private static final int pacote = 10;       // bytes que a ligação leva de cada vez, 50 ms entre pacotes

  // motores A, B, C e D (índices 0..3)
  private double[] contagem = new double[4];    // graus até ao último arranque ou mudança
  private double[] velocidade = new double[4];  // %
  private boolean[] ligado = new boolean[4];
  private long[] desde = new long[4];           // ms do último arranque ou mudança

  // sensores nos portos 0..3
  private int[] tipoSensor = {semSensor, semSensor, semSensor, semSensor};
  private float[] valorSensor = new float[4];

  // comando em descodificação
  private byte[] m;
  private int pos;
  private byte[] global;
  private boolean erro;

  public static void main(String[] args) throws IOException {
    EV3Simulado ev3 = new EV3Simulado();
    try {
      for (String a : args) {
        String[] p = a.split(":");
        int porto = Integer.parseInt(p[0]);
        ev3.tipoSensor[porto] = Integer.parseInt(p[1]);
        ev3.valorSensor[porto] = Float.parseFloat(p[2]);
      }
    } catch (RuntimeException e) {
      System.out.println("Uso: java EV3Simulado [porto:tipo:valor ...]  (porto 0..3, ex.: 0:30:42.5)");
      System.exit(2);
    }
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    System.setProperty("bluecove.deviceAddress", "0016535D7E2D");
    LocalDevice local = LocalDevice.getLocalDevice();
    local.setDiscoverable(DiscoveryAgent.GIAC);
    StreamConnectionNotifier servidor = (StreamConnectionNotifier) Connector.open(
        "btspp://localhost:" + new UUID(0x1101) + ";name=EV3");
    System.out.println("EV3 simulado pronto: " + local.getBluetoothAddress() + ", canal 1");
    while (true) {
      StreamConnection ligacao = servidor.acceptAndOpen();
      System.out.println("Ligação aceite.");
      ev3.atender(ligacao);
      ligacao.close();
      System.out.println("Ligação terminada.");
    }
  }

  // lê tramas [tamanho LSB][tamanho MSB][mensagem] até a ligação fechar
  private void atender(StreamConnection ligacao) {
    try {
      DataInputStream in = new DataInputStream(ligacao.openInputStream());
      OutputStream out = ligacao.openOutputStream();
      while (true) {
        int tamanho = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] msg = new byte[tamanho];
        in.readFully(msg);
        byte[] resposta = executar(msg);
        // uma resposta maior do que um pacote (a de dois tacómetros) chega aos bocados
        for (int p = 0; resposta != null && p < resposta.length; p += pacote) {
          if (p > 0) Thread.sleep(50);
          out.write(resposta, p, Math.min(pacote, resposta.length - p));
          out.flush();
        }
      }
    } catch (EOFException e) {
      // o PC fechou a ligação
    } catch (InterruptedException e) {
      // ninguém interrompe esta thread
    } catch (IOException e) {
      System.out.println("Erro na ligação: " + e.getMessage());
    }
  }

  // executa um comando direto; devolve a resposta com o tamanho à frente, ou null sem resposta
  private byte[] executar(byte[] msg) {
    m = msg;
    boolean comResposta = (m[2] & 0xFF) == 0x00;
    global = new byte[(m[3] & 0xFF) | (m[4] & 0x03) << 8];
    erro = false;
    pos = 5;
    while (pos < m.length && !erro) {
      int op = m[pos++] & 0xFF;
      switch (op) {
        case 0xB0: sincronizar(); break;
        case 0xA6: arrancar(); break;
        case 0xA5: mudarVelocidade(); break;
        case 0xA3: parar(); break;
        case 0x99: dispositivoEntrada(); break;
        case 0x94: som(); break;
        default:
          System.out.println(String.format("Operação 0x%02X desconhecida.", op));
          erro = true;
      }
    }
    if (!comResposta) return null;
    byte[] r = new byte[5 + global.length];
    r[0] = (byte) (r.length - 2);
    r[1] = (byte) ((r.length - 2) >> 8);
    r[2] = m[0];
    r[3] = m[1];
    r[4] = (byte) (erro ? 0x04 : 0x02);
    System.arraycopy(global, 0, r, 5, global.length);
    return r;
  }

  // um parâmetro: constante curta (6 bits com sinal), 0x81/0x82 constante de 1/2 bytes, ou
  // 0x60+n variável global, de que devolve o deslocamento n
  private int parametro() {
    int b = m[pos++] & 0xFF;
    if (b == 0x81) return m[pos++];
    if (b == 0x82) {
      pos += 2;
      return (short) ((m[pos - 2] & 0xFF) | m[pos - 1] << 8);
    }
    if ((b & 0xE0) == 0x60) return b & 0x1F;
    return (b & 0x20) != 0 ? (b & 0x3F) - 64 : b & 0x3F;
  }

  // 0xB0: layer, portos, velocidade, viragem, passos, travão
  private void sincronizar() {
    parametro();
    int portos = parametro();
    int vel = parametro();
    int viragem = parametro();
    int passos = parametro();
    parametro();
    int baixo = Integer.lowestOneBit(portos & 0x0F);
    int alto = Integer.highestOneBit(portos & 0x0F);
    double reduzida = vel * (1 - Math.abs(viragem) / 100.0);
    // viragem > 0: o porto mais baixo à velocidade e o mais alto mais lento; < 0: ao contrário
    acertar(baixo, viragem < 0 ? reduzida : vel);
    if (alto != baixo) acertar(alto, viragem > 0 ? reduzida : vel);
    ligar(portos, true);
    System.out.println("Mover " + motores(portos) + " sincronizados (velocidade " + vel
        + "%, viragem " + viragem + ", " + passos + " passos): " + velocidades(portos));
  }

  // 0xA6: layer, portos
  private void arrancar() {
    parametro();
    int portos = parametro();
    ligar(portos, true);
    System.out.println("Arrancar " + motores(portos) + ": " + velocidades(portos));
  }

  // 0xA5: layer, portos, velocidade
  private void mudarVelocidade() {
    parametro();
    int portos = parametro();
    int vel = parametro();
    for (int i = 0; i < 4; i++) {
      if ((portos & 1 << i) != 0) acertar(1 << i, vel);
    }
    System.out.println("Velocidade de " + motores(portos) + ": " + vel + "%");
  }

  // 0xA3: layer, portos, travão (1) ou roda livre (0)
  private void parar() {
    parametro();
    int portos = parametro();
    int travao = parametro();
    ligar(portos, false);
    System.out.println("Parar " + motores(portos) + (travao == 1 ? " com travão" : " em roda livre"));
  }

  // 0x99: subcódigo e os seus parâmetros
  private void dispositivoEntrada() {
    int sub = parametro();
    if (sub == 0x0A) {
      parametro();
      for (int i = 0; i < 4; i++) {
        contagem[i] = 0;
        desde[i] = System.currentTimeMillis();
      }
      System.out.println("Tacómetros a zero");
      return;
    }
    parametro();
    int porto = parametro();
    if (sub == 0x05) {
      int tipo = porto >= 0x10 && porto <= 0x13 ? 7 : porto >= 0 && porto <= 3 ? tipoSensor[porto] : semSensor;
      global[parametro()] = (byte) tipo;
      global[parametro()] = 0;
      System.out.println("Tipo e modo do porto " + porto + ": " + tipo + ", 0");
    } else if (sub == 0x1C && porto >= 0x10 && porto <= 0x13) {
      parametro();
      parametro();
      parametro();
      int valor = (int) contagem(porto - 0x10);
      guardar(parametro(), valor);
      System.out.println("Tacómetro " + (char) ('A' + porto - 0x10) + ": " + valor);
    } else if (sub == 0x1D && porto >= 0 && porto <= 3) {
      parametro();
      parametro();
      parametro();
      guardar(parametro(), Float.floatToIntBits(valorSensor[porto]));
      System.out.println("Sensor no porto " + porto + " (tipo " + tipoSensor[porto] + "): " + valorSensor[porto]);
    } else {
      System.out.println(String.format("Entrada 0x%02X no porto %d não suportada.", sub, porto));
      erro = true;
    }
  }

  // 0x94 0x01: volume, frequência, duração
  private void som() {
    int sub = parametro();
    if (sub != 0x01) {
      System.out.println(String.format("Som 0x%02X não suportado.", sub));
      erro = true;
      return;
    }
    int volume = parametro();
    int frequencia = parametro() & 0xFFFF;
    int duracao = parametro() & 0xFFFF;
    System.out.println("Tocar: volume " + volume + ", " + frequencia + " Hz, " + duracao + " ms");
  }

  // 4 bytes little endian no deslocamento dado das variáveis globais
  private void guardar(int deslocamento, int valor) {
    for (int j = 0; j < 4; j++) {
      global[deslocamento + j] = (byte) (valor >> 8 * j);
    }
  }

  private double contagem(int i) {
    double graus = contagem[i];
    if (ligado[i]) graus += velocidade[i] * 10 * (System.currentTimeMillis() - desde[i]) / 1000.0;
    return graus;
  }

  // nova velocidade de um motor (bit), guardando o que já rodou
  private void acertar(int motor, double vel) {
    if (motor == 0) return;
    int i = Integer.numberOfTrailingZeros(motor);
    acumular(i);
    velocidade[i] = vel;
  }

  // liga (true) ou pára (false) os motores dos portos, guardando o que já rodaram
  private void ligar(int portos, boolean liga) {
    for (int i = 0; i < 4; i++) {
      if ((portos & 1 << i) != 0) {
        acumular(i);
        ligado[i] = liga;
      }
    }
  }

  // guarda o que o motor i já rodou e recomeça a contar o tempo
  private void acumular(int i) {
    contagem[i] = contagem(i);
    desde[i] = System.currentTimeMillis();
  }

  private static String motores(int portos) {
    String s = "";
    for (int i = 0; i < 4; i++) {
      if ((portos & 1 << i) != 0) s += (s.isEmpty() ? "" : "+") + (char) ('A' + i);
    }
    return s;
  }

  private String velocidades(int portos) {
    String s = "";
    for (int i = 0; i < 4; i++) {
      if ((portos & 1 << i) != 0) {
        s += (s.isEmpty() ? "" : ", ") + (char) ('A' + i) + " a " + Math.round(velocidade[i]) + "%";
      }
    }
    return s;
  }
}
