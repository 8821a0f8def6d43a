/*===========================================
**	Record用例外
**	データがNULLの場合に発動
===========================================*/
public class DataNotFoundException 
	extends Exception 
{

}
