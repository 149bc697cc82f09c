package robot;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every public call is bracketed by haViolacaoAndPrint and haProcesso.set(false). Overlapping
 * calls are only reported, not blocked, and both proceed.
 */
public class RobotEV3 {

  protected boolean canalAtivo;
  private static final int MotorEsquerda = 2;   // Motor B
  private static final int MotorDireita  = 4;   // Motor C
  private final double raioRoda = 2.73;         // raio de uma roda do EV3  
  private final double distanciaEntreRodas = 9.00; // distancia entre rodas      
  private final double centroEntreRodas = distanciaEntreRodas/2; // metade da distancia entre rodas
  private int velRobot;
  private BufferComandosEV3 bc;
  private ComandoEV3 c;
  private IntPrivadoEV3_2018 ip;
  private GoEV3 go;
  private AtomicBoolean haProcesso;

  public RobotEV3(BufferComandosEV3 bufferComandos, IntPrivadoEV3_2018 intPrivado){
    bc = bufferComandos;
    ip = intPrivado;
    haProcesso = new AtomicBoolean(false);
    c = new ComandoEV3();
    canalAtivo = false;
    velRobot   = 50;
    go = new GoEV3( bc, ip);
    go.start();
  }

  private boolean haViolacaoAndPrint(String s){
    // getAndSet returns the previous flag, so true means another call is still inside. Callers
    // ignore the result and continue anyway.
    if (haProcesso.getAndSet(true)) {
      System.out.println("Exclusão mútua desrespeitada no método "+s+"(...)!");
      return true;
    }
    return false;
  }

  public void reta( int distanciaInt, boolean sincrono) {
    haViolacaoAndPrint("Reta");
    // Degrees are kept non-negative; the direction is carried only by the sign of the speed.
    double distancia = Math.abs(distanciaInt);
    // The wheel must turn distance/radius radians. For example 10 / 2.73 = 3.663 rad, which is
    // 209.9°, rounded to 210.
    int graus = (int)(Math.toDegrees(distancia / raioRoda)+ 0.5);
    if (distanciaInt >= 0) {     
      go( sincrono, MotorEsquerda, velRobot, MotorDireita, velRobot, graus, 0);
    } 
    else { 
      go( sincrono, MotorEsquerda, -velRobot, MotorDireita, -velRobot, graus, 0);
    }
    haProcesso.set(false);
  }

  /**
   * Fills the single shared ComandoEV3 on every call and hands it to the buffer. Invalid motors
   * become 1 and invalid speed or percentage becomes 0, with a printed message instead of an
   * exception.
   */
  private void go(boolean sincrono, int MotorInterior, int velInterior, int MotorExterior, int velExterior, int graus, int perc ) {
    MotorInterior = parserMotor(MotorInterior,"go : motorInterior inválido ");
    MotorExterior = parserMotor(MotorExterior,"go : motorExterior inválido ");
    velExterior = parserVelocidade(velExterior,"go : velocidade inválida ");
    perc = parserPercentagem(perc,"go : percentagem inválida ");
    c.setAssincrono(!sincrono);
    c.setMotorInterior(MotorInterior);
    c.setVelocidadeInterior(velInterior);
    c.setMotorExterior(MotorExterior);
    c.setVelocidadeExterior(velExterior);
    c.setAnguloExterior(graus);
    c.setPercentagemExterior(perc);
    bc.putComando(c);
  }

  public void parar(boolean sincrono) { 
    haViolacaoAndPrint("Parar");
    go( sincrono, MotorDireita, 0, MotorEsquerda, 0, 0, 0);
    haProcesso.set(false);
  }

  public void curvarDireitaTras(double raioRobot, int angRobot, boolean sincrono) {

    double relacaoTeorica = 0.0;
    double relacaoPratica = 0.0;
    int velExterior;
    int velInterior;
    double percentagemRodaExterior;  
    double grausRodaExteriorPratica;
    // The arc-length formulas below need the robot angle in radians.
    double anguloRobot = Math.toRadians(angRobot);
    
    haViolacaoAndPrint("CurvarDireitaTras");

    // There are three regimes by radius. Below half the wheelbase (4.5) the robot spins in place.
    // From 4.5 up to 6.75 it pivots on a stopped inner wheel. Beyond that both wheels run at
    // different speeds.
    if (raioRobot < centroEntreRodas) {   // rotação sobre o centro do robot
      velExterior = velRobot / 2;               // vel. RE: metade de velRobot, para trás
      velInterior = -velRobot / 2;              // vel. RD: metade de velRobot, para a frente
      percentagemRodaExterior = 200.0;          // % de diferença entre as velocidades das rodas
      // When spinning, each wheel follows an arc of radius 4.5. A 90° turn gives 1.5708*4.5/2.73 =
      // 2.59 rad, which is 148 wheel degrees.
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * centroEntreRodas / raioRoda);
    }

    else if (raioRobot >= centroEntreRodas && raioRobot < 6.75) { // curva sobre o eixo do meio
      velExterior = velRobot;           // vel. RE para andar para traz
      velInterior = 0;                  // vel. RD  igual a zero RD está parada
      percentagemRodaExterior = 100.0;  //  % de velocidades diferenca rodas
      // When pivoting, the outer wheel follows an arc of the full wheelbase, 9. A 90° turn gives
      // 297 wheel degrees.
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * distanciaEntreRodas / raioRoda);
    }

    else {   
      double raioRodaExteriorTeorica = raioRobot + centroEntreRodas;      // raio teórico da roda exterior
      double raioRodaInteriorTeorica = raioRobot - centroEntreRodas;      // raio teórico da roda interior
      relacaoTeorica = raioRodaExteriorTeorica / raioRodaInteriorTeorica; // relacao Teorica
      // Scales the outer speed by 2r/(r+1) so that the mean of the two wheel speeds equals
      // velRobot. With raio 20 and velRobot 50, r = 24.5/15.5 = 1.581, giving 50*1.225 = 61.25,
      // rounded to 61.
      velExterior = (int)(velRobot * (2.0 * relacaoTeorica / (relacaoTeorica + 1.0)) + 0.5); // vel. muda com relacaoTeorica  
      // Taking the inner speed as the remainder keeps the mean exactly velRobot after rounding. In
      // the example this gives 100 - 61 = 39.
      velInterior = 2 * velRobot - velExterior;                           // movimento simetrico  velRobot-linear=( angularExterior + angularInterior)/2            
      if (velExterior > 100) {                                            // acima de 100%: as duas rodas abrandam na mesma relação
        velInterior = (int)(100.0 * velInterior / velExterior + 0.5);
        velExterior = 100;
      }
      // Percentage difference of inner to outer speed. In the example 100*(1 - 39/61) = 36.07,
      // rounded to 36.
      percentagemRodaExterior  = 100 * (1 - (double) velInterior/velExterior);
      // The radius is recomputed from the rounded integer speeds, so the degree count matches the
      // arc those speeds really drive. In the example 61/39 gives 20.45 rather than 20.
      relacaoPratica = (double) velExterior / (double) velInterior;     // A velocidade da roda é proporcional ao raio e rotações por segundo (RPM)
      double raioRobotPratica = centroEntreRodas * (1.0 + relacaoPratica) / (relacaoPratica - 1.0); // raio do robot = centro*(re + rd )/(re - rd)  
      double raioRodaExteriorPratica = raioRobotPratica + centroEntreRodas ;  
      // In the example a 90° turn gives an outer radius of 24.95, so 1.5708*24.95/2.73 = 14.36
      // rad, which is 823 wheel degrees.
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * raioRodaExteriorPratica / raioRoda);
    } 

    // Reversing negates both speeds and keeps the degree count positive. The right motor is the
    // inner one.
    go( sincrono, MotorDireita, -velInterior, MotorEsquerda, -velExterior, (int)(grausRodaExteriorPratica+0.5), (int)(percentagemRodaExterior+0.5));
    haProcesso.set(false);
 }

  public void curvarDireitaFrente(double raioRobot, int angRobot, boolean sincrono) {

    double relacaoTeorica = 0.0;
    double relacaoPratica = 0.0;
    int velExterior;
    int velInterior;
    double percentagemRodaExterior;  
    double grausRodaExteriorPratica;
    double anguloRobot = Math.toRadians(angRobot);

    haViolacaoAndPrint("CurvarDireitaFrente");

    if (raioRobot < centroEntreRodas) {   // rotação sobre o centro do robot
      velExterior = velRobot / 2;               // vel. RE: metade de velRobot, para a frente
      velInterior = -velRobot / 2;              // vel. RD: metade de velRobot, para trás
      percentagemRodaExterior = 200.0;          // % de diferença entre as velocidades das rodas
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * centroEntreRodas / raioRoda);
    }

    else if (raioRobot >= centroEntreRodas && raioRobot < 6.75) { // curva sobre o eixo do meio
      velExterior = velRobot;           // vel. RE para andar para frente
      velInterior = 0;                  // vel. RD  igual a zero RD está parada
      percentagemRodaExterior = 100.0;  //  % de velocidades angulares, sendo RE adiantada em relação a RD
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * distanciaEntreRodas / raioRoda);
    }

    else {   
      double raioRodaExteriorTeorica = raioRobot + centroEntreRodas;      // raio teórico da roda exterior
      double raioRodaInteriorTeorica = raioRobot - centroEntreRodas;      // raio teórico da roda interior
      relacaoTeorica = raioRodaExteriorTeorica / raioRodaInteriorTeorica; // relacao Teorica
      velExterior = (int)(velRobot * (2.0 * relacaoTeorica / (relacaoTeorica + 1.0)) + 0.5); // vel. muda com relacaoTeorica  
      velInterior = 2 * velRobot - velExterior;                           // movimento simetrico  velRobot=( angularExterior + angularInterior)/2            
      if (velExterior > 100) {                                            // acima de 100%: as duas rodas abrandam na mesma relação
        velInterior = (int)(100.0 * velInterior / velExterior + 0.5);
        velExterior = 100;
      }
      percentagemRodaExterior  = 100 * (1 - (double) velInterior/velExterior);
      relacaoPratica = (double) velExterior / (double) velInterior;     // A velocidade da roda é proporcional ao raio e rotações por segundo (RPM)
      double raioRobotPratica = centroEntreRodas * (1.0 + relacaoPratica) / (relacaoPratica - 1.0); // raio do robot = centro*(re + rd )/(re - rd)  
      double raioRodaExteriorPratica = raioRobotPratica + centroEntreRodas ;  
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * raioRodaExteriorPratica / raioRoda);
    }

    go( sincrono, MotorDireita, velInterior, MotorEsquerda, velExterior, (int)(grausRodaExteriorPratica+0.5), (int)(percentagemRodaExterior+0.5));
    haProcesso.set(false);
  }

  public void curvarEsquerdaTras(double raioRobot, int angRobot, boolean sincrono) {

    double relacaoTeorica = 0.0;
    double relacaoPratica = 0.0;
    int velExterior;
    int velInterior;
    double percentagemRodaExterior;  
    double grausRodaExteriorPratica;
    double anguloRobot = Math.toRadians(angRobot);
 
    haViolacaoAndPrint("CurvarEsquerdaTras");

    if (raioRobot < centroEntreRodas) {   // rotação sobre o centro do robot
      velExterior = velRobot / 2;               // vel. RD: metade de velRobot, para trás
      velInterior = -velRobot / 2;              // vel. RE: metade de velRobot, para a frente
      percentagemRodaExterior = 200.0;          // % de diferença entre as velocidades das rodas
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * centroEntreRodas / raioRoda);
    }

    else if (raioRobot >= centroEntreRodas && raioRobot < 6.75) { // curva sobre o eixo do meio
      velExterior = velRobot;           // vel. RD está para traz (andar para traz)
      velInterior = 0;                  // vel. RE  igual a zero RE está parado
      percentagemRodaExterior = 100.0;  //  % de velocidades diferenca rodas
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * distanciaEntreRodas / raioRoda);
    }

    else {   
      double raioRodaExteriorTeorica = raioRobot + centroEntreRodas;      // raio teórico da roda exterior
      double raioRodaInteriorTeorica = raioRobot - centroEntreRodas;      // raio teórico da roda interior
      relacaoTeorica = raioRodaExteriorTeorica / raioRodaInteriorTeorica; // relacao Teorica
      velExterior = (int)(velRobot * (2.0 * relacaoTeorica / (relacaoTeorica + 1.0)) + 0.5); // vel. muda com relacaoTeorica  
      velInterior = 2 * velRobot - velExterior;                           // movimento simetrico  velRobot-linear=( angularExterior + angularInterior)/2            
      if (velExterior > 100) {                                            // acima de 100%: as duas rodas abrandam na mesma relação
        velInterior = (int)(100.0 * velInterior / velExterior + 0.5);
        velExterior = 100;
      }
      percentagemRodaExterior  = 100 * (1 - (double) velInterior/velExterior);
      relacaoPratica = (double) velExterior / (double) velInterior;     // A velocidade da roda é proporcional ao raio e rotações por segundo (RPM)
      double raioRobotPratica = centroEntreRodas * (1.0 + relacaoPratica) / (relacaoPratica - 1.0); // raio do robot = centro*(re + rd )/(re - rd)  
      double raioRodaExteriorPratica = raioRobotPratica + centroEntreRodas ;  
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * raioRodaExteriorPratica / raioRoda);
    }

    // Left turns swap the motors and negate the percentage. The cast truncates toward zero, so
    // -(36.07+0.5) gives -36, the same size as a right turn.
    go( sincrono, MotorEsquerda, -velInterior, MotorDireita, -velExterior, (int)(grausRodaExteriorPratica+0.5), (int)-(percentagemRodaExterior+0.5));
    haProcesso.set(false);
  }

  public void curvarEsquerdaFrente(double raioRobot, int angRobot, boolean sincrono) {

    double relacaoTeorica = 0.0;
    double relacaoPratica = 0.0;
    int velExterior;
    int velInterior;
    double percentagemRodaExterior;  
    double grausRodaExteriorPratica;
    double anguloRobot = Math.toRadians(angRobot);

    haViolacaoAndPrint("CurvarEsquerdaFrente");

    if (raioRobot < centroEntreRodas) {   // rotação sobre o centro do robot
      velExterior = velRobot / 2;             // vel. RD: metade de velRobot, para a frente
      velInterior = -velRobot / 2;            // vel. RE: metade de velRobot, para trás
      percentagemRodaExterior = 200.0;        // % de diferença entre as velocidades das rodas
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * centroEntreRodas / raioRoda);
    }

    else if (raioRobot >= centroEntreRodas && raioRobot < 6.75) { // curva sobre o eixo do meio
      velExterior = velRobot;           // vel. RD está para a frente (andar para a frente)
      velInterior = 0;                  // vel. RE está parado
      percentagemRodaExterior = 100.0;  // % de velocidades diferenca rodas
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * distanciaEntreRodas / raioRoda);
    }

    else {   
      double raioRodaExteriorTeorica = raioRobot + centroEntreRodas;      // raio teórico da roda Direita
      double raioRodaInteriorTeorica = raioRobot - centroEntreRodas;      // raio teórico da roda Esquerda
      relacaoTeorica = raioRodaExteriorTeorica / raioRodaInteriorTeorica; // relacao Teorica
      velExterior = (int)(velRobot * (2.0 * relacaoTeorica / (relacaoTeorica + 1.0)) + 0.5); // vel. muda com relacaoTeorica  
      velInterior = 2 * velRobot - velExterior;                           // movimento simetrico  velRobot=( angularExterior + angularInterior)/2            
      if (velExterior > 100) {                                            // acima de 100%: as duas rodas abrandam na mesma relação
        velInterior = (int)(100.0 * velInterior / velExterior + 0.5);
        velExterior = 100;
      }
      percentagemRodaExterior  = 100 * (1 - (double) velInterior/velExterior);
      relacaoPratica = (double) velExterior / (double) velInterior;     // A velocidade da roda é proporcinal ao raio e rotação
      double raioRobotPratica = centroEntreRodas * (1.0 + relacaoPratica) / (relacaoPratica - 1.0); // raio do robot = centro*(re + rd )/(re - rd)  
      double raioRodaExteriorPratica = raioRobotPratica + centroEntreRodas ;  
      grausRodaExteriorPratica = Math.toDegrees(anguloRobot * raioRodaExteriorPratica / raioRoda);
    }

    go( sincrono, MotorEsquerda, velInterior, MotorDireita, velExterior, (int)(grausRodaExteriorPratica+0.5), (int)-(percentagemRodaExterior+0.5));
    haProcesso.set(false);
  }

  protected int tacometroEsquerda() {
    haViolacaoAndPrint("tacometroEsquerda()");
    int t =  ip.tacometro(MotorEsquerda);
    haProcesso.set(false);
    return t;
  }

  protected int tacometroDireita() {
    haViolacaoAndPrint("tacometroDireita()");
    int t =  ip.tacometro(MotorDireita);
    haProcesso.set(false);
    return t;
  }

  protected int[] tacometros() {
    haViolacaoAndPrint("tacometros()");
    int[] t = ip.tacometros(MotorEsquerda, MotorDireita);
    haProcesso.set(false);
    return t;
  }

  protected int[] tacometros(int motorEsquerda, int motorDireita) {
    haViolacaoAndPrint("tacometros(motorEsquerda, motorDireita)");
    motorEsquerda = parserMotor(motorEsquerda, "tacometros motorEsquerda "); 
    motorDireita  = parserMotor(motorDireita, "tacometros motorDireita ");
    int[] t = ip.tacometros(motorEsquerda, motorDireita);
    haProcesso.set(false);
    return t;
  }

  protected int tacometro( int motor) {
    haViolacaoAndPrint("tacometro(motor)");
    motor = parserMotor(motor, "tacometro motor ");
    int t =  ip.tacometro(motor);
    haProcesso.set(false);
    return t;
  }
  
  public void closeEV3() {
    haViolacaoAndPrint("closeEV3()");
    ip.Close();
    haProcesso.set(false);
  }

  public byte[] getTipoModo(int porto) {
    haViolacaoAndPrint("GetTipoModo(porto)");
    porto = parserSensorMotor(porto, "getTipoModo ");
    byte[] b = ip.getTipoModo(porto);
    haProcesso.set(false);
    return b;
  }

  public float sensorUS(int porto) {
    haViolacaoAndPrint("sensorUS(porto)");
    porto = parserSensor(porto,"sensorUS ");
    float s = ip.sensorUS(porto);
    haProcesso.set(false);
    return s;
  }

  public int sensorToque(int porto) {
    haViolacaoAndPrint("sensorToque(porto");
    porto = parserSensor(porto,"sensorToque ");
    int s = ip.sensorToque(porto);
    haProcesso.set(false);
    return s;
  }

  public int sensorLuz(int porto) {
    haViolacaoAndPrint("sensorLuz(porto)");
    porto = parserSensor(porto,"sensorLuz(porto)"); 
    // Adding 0.5 before truncation rounds non-negative readings to the nearest integer.
    int s = (int)(ip.sensorLuz(porto)+ 0.5); 
    haProcesso.set(false);
    return s;
  }

  public int sensorBussola(int porto) {
    haViolacaoAndPrint("sensorBussola(porto)");
    porto = parserSensor(porto,"sensorBussola(porto) ");
    int s = ip.sensorBussola(porto); 
    haProcesso.set(false);
    return s;
  }

  public void tocar(int porto, int f, int d) {
    haViolacaoAndPrint("tocar(porto, f, d)");
    porto = parserSensor(porto, "tocar ");
    ip.playSound(porto, f, d);
    haProcesso.set(false);
  }

  public void setSpeed(int v) {
   haViolacaoAndPrint("setSpeed(v)");
   v = parserVelocidade(v,"setSpeed ");
   velRobot = v;
   haProcesso.set(false);
  }

  /**
   * A name longer than 16 characters is rejected before any device search, while null passes the
   * check. The flag is released on both return paths.
   */
  public boolean open(String s) {
    haViolacaoAndPrint("OpenEV3(string)");
    if (!parserString(s, "OpenEV3(string)")) {
      // string não aceite
      haProcesso.set(false);
      return false;
    }
    if (ip.ProcuraDeviceRemoto(s)) {
      canalAtivo = ip.Open();
    }

    else {
      canalAtivo = false;
    }
    haProcesso.set(false);
    return canalAtivo;

  }

  public void close() {
    haViolacaoAndPrint("close()");
    ip.Close();
    haProcesso.set(false);
  }

  /**
   * Stops the GoEV3 thread first and allows it 250 ms before the channel is closed. Then the JVM
   * exits with status 1, so nothing after this call runs.
   */
  public void terminar()  {
    go.terminar();
    adormecer(250);
    close();
    System.exit(1);
  }

  /**
   * Accepts the motor identifiers 1, 2, 4 and 8. Anything else is reported and replaced by 1.
   */
  private int parserMotor(int p, String nome) {
    if (p == MotorDireita || p == MotorEsquerda || p == 1 || p == 8) return p;
    else {
      System.out.println(nome+"- Erro: A identificação do motor "+p+" é ilegal!");
      return 1;
    }
  }

  /**
   * Speeds are percentages in -100..100. Out-of-range values become 0.
   */
  private int parserVelocidade(int v, String nome) {
    if (v >= -100 && v <= 100) return v;
    else {
      System.out.println(nome+"- Erro: A velocidade "+v+"% é ilegal!");
      return 0;
    }
  }

  /**
   * The range -200..200 covers the 200 used for spinning in place.
   */
  private int parserPercentagem(int p, String nome) {
    if (p >= -200 && p <= 200) return p;
    else {
      System.out.println(nome+"- Erro: A percentagem "+p+"% é ilegal!");
      return 0;
    }
  }

  /**
   * Sensor ports are 0..3. Out-of-range values become 0.
   */
  private int parserSensor(int s, String nome) {
    if (s == 0 || s == 1 || s == 2 || s == 3) return s;
    else {
      System.out.println(nome+"- Erro: A identificação do porto "+s+" é ilegal!");
      return 0;
    }
  }

  /**
   * Accepts both sensor ports 0..3 and motor identifiers up to 8. Because 1 and 2 are valid as
   * both, they cannot be told apart here.
   */
  private int parserSensorMotor(int s, String nome) {
    if (s == 0 || s == 1 || s == 2 || s == 3|| s == 1 || s == 2 || s == 4 || s == 8) 
      return s;
    else {
      System.out.println(nome+"- Erro: Identificação do sensor ou porto "+s+" é ilegal!");
      return 0;
    }
  }

  private boolean parserString(String s, String nome) {
    if (s != null && s.length() > 16) { // nome do device remoto
      System.out.println(nome+"A string "+s+" só pode conter 16 caracteres.");
      return false;
    }
    return true;
  }

  /**
   * An interrupt is swallowed, so the sleep may end early without notice.
   */
  private void adormecer( long millis){
    try{
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {}
  }
  
}
