-- Stand-in for the products' own server side, which is not here: the database that the program
-- reaches under the alias GDI_SYSTEM, with the function getfilepath. It turns a UNC path into the
-- server's own path, behind one leading character that the caller strips:
--   \\host\C$\dir\file.fdb -> *C:\dir\file.fdb   (Windows admin share)
--   \\host\dir\file.fdb    -> */dir/file.fdb     (this Linux server: the share is the top folder)
-- A path that is no UNC path comes back unchanged, behind the same leading character.
SET SQL DIALECT 3;

SET TERM ^ ;
CREATE FUNCTION getfilepath (unc VARCHAR(1024)) RETURNS VARCHAR(1025)
AS
DECLARE rest VARCHAR(1024);
DECLARE pos INTEGER;
BEGIN
  IF (unc IS NULL) THEN RETURN NULL;
  rest = REPLACE(unc, '/', '\');
  IF (rest NOT STARTING WITH '\\') THEN RETURN '*' || unc;
  rest = SUBSTRING(rest FROM 3);
  pos = POSITION('\' IN rest);
  IF (pos = 0) THEN RETURN NULL;
  rest = SUBSTRING(rest FROM pos + 1);
  IF (SUBSTRING(rest FROM 2 FOR 1) = '$') THEN
    RETURN '*' || SUBSTRING(rest FROM 1 FOR 1) || ':' || SUBSTRING(rest FROM 3);
  RETURN '*/' || REPLACE(rest, '\', '/');
END^
SET TERM ; ^

COMMIT;
