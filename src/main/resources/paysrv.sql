-- Schema of the payment module, applied when a connection opens (H2, INIT=RUNSCRIPT).
-- Text columns are SegmentedString.SEGMENT_LENGTH wide: longer texts go on in the ...Data tables.
CREATE TABLE IF NOT EXISTS PaySrv_Richiesta (
  NumOrdFWK VARCHAR(40) PRIMARY KEY,
  DataOra TIMESTAMP,
  Componente VARCHAR(40),
  IDPortale VARCHAR(40),
  NumeroOperazione VARCHAR(40),
  Metodo VARCHAR(10),
  DatiRichiesta VARCHAR(1000),
  DatiPagamento VARCHAR(1000),
  RitornaDatiSpecifici VARCHAR(1),
  CommitNotifica VARCHAR(1),
  StatoNotifica INT,
  NumeroTentativi INT,
  DataOraUltimoTentativo TIMESTAMP,
  DataOraRisposta TIMESTAMP
);
CREATE TABLE IF NOT EXISTS PaySrv_RichiestaData (
  MasterId VARCHAR(40),
  NumSegmento INT,
  DatiRichiesta VARCHAR(1000),
  DatiPagamento VARCHAR(1000),
  PRIMARY KEY (MasterId, NumSegmento)
);
CREATE TABLE IF NOT EXISTS paysrv_servizi (
  IDSERVIZIO VARCHAR(40) PRIMARY KEY,
  IDApplicazioneFWK VARCHAR(40),
  IDServizioFWK VARCHAR(40),
  IDEnteFWK VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS paysrv_syspag (
  SysPagID VARCHAR(40) PRIMARY KEY,
  SysPag VARCHAR(40),
  SysPagDesc VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS paysrv_TypePag (
  TypePagID VARCHAR(40) PRIMARY KEY,
  TypePag VARCHAR(40),
  TypePagDesc VARCHAR(200)
);
-- StateDef: 0 not final, 1 final positive, 2 final negative. StatePag is StatePagID written out.
CREATE TABLE IF NOT EXISTS paysrv_StatePag (
  StatePagID INT PRIMARY KEY,
  StatePag VARCHAR(10),
  StatePagDesc VARCHAR(200),
  StateDef INT
);
CREATE TABLE IF NOT EXISTS TabellaIdentificativo (
  Identificativo VARCHAR(40) PRIMARY KEY,
  DataOra TIMESTAMP,
  Stato INT,
  Buffer VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS TabellaIdentificativoData (
  MasterId VARCHAR(40),
  NumSegmento INT,
  Buffer VARCHAR(1000),
  PRIMARY KEY (MasterId, NumSegmento)
);
CREATE TABLE IF NOT EXISTS LogAccessi (
  DataOra TIMESTAMP,
  Componente VARCHAR(40),
  Livello INT,
  Buffer CLOB,
  Note VARCHAR(200)
);
MERGE INTO paysrv_StatePag KEY (StatePagID) VALUES
  (-1, '-1', 'operazione sconosciuta', 0),
  (0, '0', 'in attesa di pagamento', 0),
  (1, '1', 'pagamento eseguito', 1),
  (2, '2', 'pagamento non eseguito', 2);
MERGE INTO paysrv_servizi KEY (IDSERVIZIO) VALUES ('SERVIZIODEMO', 'APPDEMO', 'SRVDEMO', 'ENTEDEMO');
